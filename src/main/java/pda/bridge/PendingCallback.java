/*
 * Holds the state of one queued JavaScript callback: its script, its deadline, the number of
 * outstanding evaluations, the page version of the last evaluation, and the task currently posted
 * for it.
 */
package pda.bridge;

public final class PendingCallback {
    public final long id;
    public final String name;
    public final String script;
    public int retries;
    public long deadline;
    public Runnable pendingTask;
    public long lastVersion = Long.MIN_VALUE;

    public PendingCallback(long id, String name, String script) {
        this.id = id;
        this.name = name;
        this.script = script;
    }
}
