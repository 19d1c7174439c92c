/*
 * Posted by the dispatcher to call deliver for one entry. Kind 0 keeps the attempt number for the
 * first delivery; any other kind adds one, which counts toward the limit of 20 in schedule.
 */
package pda.bridge;

public final class RetryTask implements Runnable {
    public final int kind;
    public final CallbackDispatcher bridge;
    public final PendingCallback entry;
    public final int attempt;

    public RetryTask(CallbackDispatcher bridge, PendingCallback entry, int attempt, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.entry = entry;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                bridge.deliver(entry.id, attempt);
            }
            default -> {
                bridge.deliver(entry.id, attempt + 1);
            }
        }
    }
}
