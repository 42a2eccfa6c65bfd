package unnamed;

/**
 * Simple call back for timed events
 */
public interface TimedTask {
    /**
     * Called to check for time based events like timeouts
     *
     * @throws Exception If there is an error
     */
    public void tick(long time) throws Exception;

    /**
     * Called to start the timed currentEvent
     *
     * @throws Exception If there is an error
     */
    public void execute() throws Exception;
}
