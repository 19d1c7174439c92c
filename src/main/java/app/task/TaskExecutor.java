/*
 * Holds a delegate executor and a volatile static instance field.
 */
package app.task;

import executor.AbstractTaskBase;

public final class TaskExecutor extends AbstractTaskBase {

    public DefaultTaskExecutor delegate;
    public static volatile TaskExecutor instance;

}
