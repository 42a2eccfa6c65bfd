package unnamed;

/**
 * Receives the command and key events of a GameScreen.
 */
public interface ScreenListener {
    /**
     * ScreenState's default handles only 10001; other ids are left to the controller.
     */
    void handleExtraCommand(GameScreen screen, int command);
}
