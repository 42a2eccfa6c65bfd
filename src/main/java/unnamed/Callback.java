package unnamed;

/**
 * Callback that receives an int and may throw any exception.
 */
public interface Callback
{
  public abstract void handle(int paramInt)
    throws Exception;
}
