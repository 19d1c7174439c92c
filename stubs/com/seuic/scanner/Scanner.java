/*
 * Stand-in for the terminal's hardware scan engine (its SDK is on the device only, no registry
 * serves it). It rebuilds no device: each startScan() takes the next line of the text file named
 * by the system property "scanner.input" and reports it as one decode from the engine's own
 * thread. No file or no line left: no decode.
 */
package com.seuic.scanner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Scanner {

    /** Receives each decode on the engine's thread. */
    public interface DecodeListener {
        void onDecode(String data, String type);
    }

    private DecodeListener listener;
    private ExecutorService engineThread;
    /** Trigger state: on from startScan until the read is reported or stopScan. */
    private boolean scanning;
    private int nextLine;

    public synchronized boolean open() {
        if (engineThread == null) {
            engineThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "scan-engine"));
        }
        return true;
    }

    public synchronized void setDecodeListener(DecodeListener listener) {
        this.listener = listener;
    }

    public synchronized void startScan() {
        // A trigger already on (a held key repeating) takes no further read.
        if (engineThread == null || scanning) return;
        String path = System.getProperty("scanner.input");
        List<String> lines;
        try {
            lines = path == null ? List.of() : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            lines = List.of();
        }
        if (nextLine >= lines.size()) return;
        final String data = lines.get(nextLine++);
        scanning = true;
        engineThread.execute(() -> {
            DecodeListener target;
            synchronized (Scanner.this) {
                scanning = false;
                target = listener;
            }
            // The stand-in cannot tell the symbology of a line of text.
            if (target != null) target.onDecode(data, "UNKNOWN");
        });
    }

    public synchronized void stopScan() {
        scanning = false;
    }

    public synchronized void close() {
        scanning = false;
        listener = null;
        if (engineThread != null) {
            engineThread.shutdown();
            engineThread = null;
        }
    }
}
