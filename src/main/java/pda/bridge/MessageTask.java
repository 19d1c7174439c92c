package pda.bridge;

import android.widget.Toast;

public final class MessageTask implements Runnable {
    public final int kind;
    public final AndroidJsInterface host;
    public final String message;

    /**
     * Kind 0 shows the message as a toast; run it on the UI thread.
     */
    public MessageTask(AndroidJsInterface host, String message, int kind) {
        this.kind = kind;
        this.host = host;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(host.activity, message, Toast.LENGTH_SHORT).show();
    }
}
