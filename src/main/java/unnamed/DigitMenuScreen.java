/*
 * Shows the shared map canvas full-width above the soft-key area and turns key presses into
 * listener commands numbered from 100. Without number keys only '1' or the second key character
 * becomes command 101. With number keys every digit or listed key character becomes 100 plus its
 * value or index, and handling stops there. Other keys go to the base screen, except the two soft
 * keys, which are dropped. The left and right commands are replayed to the base screen as soft-key
 * presses.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * A map screen that passes digit keys on to its listener.
 */
public final class DigitMenuScreen extends GameScreen {

    /** The map canvas shown on this screen */
    public MapCanvas canvas;
    /**
     * Hidden at (5, 4) until setIconVisible shows it.
     */
    private ScrollingLabel iconLabel;
    private boolean hasNumberKeys = false;
    public Badge extraPanel;

    public DigitMenuScreen(boolean hasNumberKeys) {
        super(true, false);
        super.drawBackground = false;
        FocusContainer mainPanel = super.bodyPanel;

        this.canvas = MapCanvas.getInstance();
        this.canvas.setMode((byte) 1, MapCanvas.styleId);
        this.canvas.setBounds(0, 0, mainPanel.width, UiHelper.renderer.bottomY);
        // Screen takes the canvas size, so Origin.x comes out as zero.
        Screen.width = this.canvas.width;
        Screen.height = this.canvas.height;
        Origin.x = (this.canvas.width - Screen.width) >> 1;
        mainPanel.addChild(this.canvas);

        Image leftImage = ImageLoader.loadImage(UiHelper.config.leftImageId);
        this.iconLabel = new ScrollingLabel(leftImage);
        this.iconLabel.setVisible(false);
        this.iconLabel.posX = 5;
        this.iconLabel.posY = 4;
        mainPanel.addChild(this.iconLabel);

        this.hasNumberKeys = hasNumberKeys;

        if (hasNumberKeys) {
            // Centred horizontally and placed 3 pixels above bottomY.
            this.extraPanel = new Badge();

            this.extraPanel.posX = (UiHelper.renderer.screenWidth
                    - this.extraPanel.width) >> 1;

            this.extraPanel.posY = UiHelper.renderer.bottomY - this.extraPanel.height - 3;
            mainPanel.addChild(this.extraPanel);
        }
    }
    
    public DigitMenuScreen() {
        this(false);
    }

    public final void setIconVisible(boolean visible) {
        this.iconLabel.setVisible(visible);
        this.requestRepaint();
    }

    public final void onPause() {
    }

    public final void onHide() {
    }

    public final void keyRepeated(int nKeyCode) {
        // Repeats are forwarded to keyPressed only while UiHelper.musicOn is true and are dropped
        // otherwise.
        if (!UiHelper.musicOn) {
            return;
        }
        this.keyPressed(nKeyCode);
    }

    public final void keyPressed(int nKeyCode) {

        int nDigit = nKeyCode;

        // '1', or the key character at index 1, is passed on to the listener
        if (!this.hasNumberKeys && (nDigit == '1' || (UiHelper.keyChars != null
                && Character.toLowerCase((char) nDigit) == Character.toLowerCase(
                UiHelper.keyChars[1])))) {
            // The key is not consumed here: after command 101 it still goes on to the soft-key
            // check and super.keyPressed.
            super.listener.handleExtraCommand(this, 101);
        } else if (this.hasNumberKeys) { // all digits and key characters are passed on
            boolean isNum = (nDigit >= '0' && nDigit <= '9');
            // For a digit this is its value, so '7' gives command 107; for a key character it is
            // replaced below by the character's index.
            int id = nDigit - '0';

            if (!isNum && UiHelper.keyChars != null) {
                int nChar;
                char ch = Character.toLowerCase((char) nDigit);
                // Case-insensitive linear search; nChar ends equal to the array length when
                // nothing matches, and the key then falls through to the base screen.
                for (nChar = 0;
                        nChar < UiHelper.keyChars.length && ch != Character.toLowerCase(UiHelper.keyChars[nChar]);
                        nChar++) {
                }
                if (nChar < UiHelper.keyChars.length) {
                    isNum = true;
                    id = nChar;
                }
            }

            if (isNum) {

                super.listener.handleExtraCommand(this, 100 + id);
                return;
            }
        }
        // Soft keys are swallowed here; commandAction reaches the base handler for them directly.
        if (nKeyCode == UiHelper.renderer.leftSoftKey || nKeyCode == UiHelper.renderer.rightSoftKey) {
            return;
        }
        super.keyPressed(nKeyCode);
    }

    public final void commandAction(Command c, Displayable d) {
        int commandId = 0;
        if (c == super.leftCommand) {
            // Calls the base keyPressed rather than this class's, whose soft-key check would
            // discard the code.
            super.keyPressed(UiHelper.renderer.leftSoftKey);
            return;
        } else if (c == super.rightCommand) {
            super.keyPressed(UiHelper.renderer.rightSoftKey);
            return;
        }

        super.commandAction(c, d);
    }
}
