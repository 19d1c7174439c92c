package executor;

/**
 * Common base of TaskExecutor and DefaultTaskExecutor.
 */
public abstract class AbstractTaskBase {
}
