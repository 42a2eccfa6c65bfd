package unnamed;

/**
 * Step target that RetryTask runs on a pool thread.
 */
public interface StepListener {

    /**
     * An exception thrown here goes back to the RetryTask that called it.
     */
    void handle(int step) throws Exception;
}
