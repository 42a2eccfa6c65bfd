package unnamed;

/**
 * Task run by a ThreadPool worker: execute gets the worker index and may throw any exception.
 */
public interface Callback
{
  public abstract void execute(int paramInt)
    throws Exception;

  public abstract void cancel();

  public abstract boolean isDone();
}
