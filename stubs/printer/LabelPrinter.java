/*
 * Stand-in for the network label printer (raw TCP, TSPL). It rebuilds no device and prints
 * nothing: it listens on 127.0.0.1, writes the bytes of each connection to a file in a folder and
 * prints one line per job with its size and the command words it saw.
 * Start: java stubs/printer/LabelPrinter.java PORT FOLDER
 */
package printer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class LabelPrinter {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        folder.mkdirs();
        try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            System.out.println("label printer stand-in on 127.0.0.1:" + server.getLocalPort() + ", jobs to " + folder);
            for (int job = 1; ; job++) {
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    byte[] data = in.readAllBytes();
                    File file = new File(folder, "label-" + job + ".prn");
                    Files.write(file.toPath(), data);
                    System.out.println(file.getName() + ": " + data.length + " bytes, " + String.join(" ", commands(data)));
                }
            }
        }
    }

    /** The command word of each line; BITMAP's data block is skipped by its declared size. */
    static List<String> commands(byte[] data) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            int wordEnd = i;
            while (wordEnd < data.length && Character.isLetter(data[wordEnd])) wordEnd++;
            String word = new String(data, i, wordEnd - i, StandardCharsets.US_ASCII);
            if (!word.isEmpty()) words.add(word);
            if (word.equals("BITMAP")) {
                // BITMAP x,y,bytes a row,rows,mode,<data>
                int commas = 0;
                while (i < data.length && commas < 5) if (data[i++] == ',') commas++;
                String[] header = new String(data, wordEnd, i - wordEnd, StandardCharsets.US_ASCII).trim().split(",");
                i += Integer.parseInt(header[2]) * Integer.parseInt(header[3]);
            }
            while (i < data.length && data[i] != '\n') i++;
            i++;
        }
        return words;
    }
}
