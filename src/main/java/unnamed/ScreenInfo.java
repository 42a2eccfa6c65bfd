package unnamed;

/**
 * The right-key and menu command ids that GameScreen.applyScreenInfo puts on a screen.
 */
public final class ScreenInfo {
    /**
     * Both start at -1 until a screen's info sets them.
     */
    public int rightCommandId = -1;
    public int menuActionId = -1;
}
