/*
 * Holds a rating from 10 to 50 in steps of 10 and paints it through one widget that fills the body
 * panel and takes no focus. Digit and direction keys change the rating through setRating, which
 * rounds and clamps every value. Whenever the screen's dialog or alert box is visible, keys and
 * the right command go to GameScreen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Star rating picker. LEFT and RIGHT, or the digits 1 to 5, set the stars; SUBMIT sends 1227 with
 * selectedRating in tenths of a star.
 */
public final class RatingForm extends GameScreen {
    /**
     * 30 starts the form at three stars.
     */
    public int selectedRating = 30;

    public RatingForm() {
        super(false, true, 1);
        this.bodyPanel.addChild(new Widget() {
            public void paint(Graphics g) {
                paintStars(g, this.width, this.height);
            }
        });
        // The star widget covers the body panel's full size and is marked unfocusable.
        this.bodyPanel.getChild(0).setBoundsNoNotify(0, 0, this.bodyPanel.width, this.bodyPanel.height);
        this.bodyPanel.getChild(0).focusable = false;
        setRightCommand(35);
    }

    /**
     * SUBMIT sends 1227.
     */
    public void commandAction(Command command, Displayable displayable) {
        // The rating is sent only while neither the dialog nor the alert box is showing; otherwise
        // the right command is handled by GameScreen like any other.
        if (command == this.rightCommand && this.listener != null && (this.dialog == null || !this.dialog.visible)
                && (this.alertBox == null || !this.alertBox.visible)) {
            this.listener.handleExtraCommand(this, 1227);
            return;
        }
        super.commandAction(command, displayable);
    }

    public final void setRating(int rating) {
        // Rounds down to a whole star, then clamps to one to five stars: 47 gives 40, 60 gives 50,
        // and 0 or less gives 10.
        this.selectedRating = Math.max(10, Math.min(50, rating - rating % 10));
        requestRepaint();
    }

    private void paintStars(Graphics g, int width, int height) {
        TextItem font = UiHelper.getCachedFont(3);
        int stars = this.selectedRating / 10;
        int y = height / 3;
        font.draw(g, width >> 1, y - font.height - 8, "Your rating:", 0, 17);
        // The star row is centred as if five stars 11 px wide were drawn, whatever the rating.
        ImageItem.drawStars(g, (width - 5 * 11) >> 1, y, this.selectedRating, 0);
        font.draw(g, width >> 1, y + 18, stars + (stars == 1 ? " Star" : " Stars"), 0, 17);
    }

    public final void keyPressed(int keyCode) {
        boolean open = (this.dialog != null && this.dialog.visible) || (this.alertBox != null && this.alertBox.visible);
        int action = -1;
        // Only negative key codes are mapped to game actions, so the digits 1 to 5 are read as
        // ratings, not as directions.
        if (keyCode < 0) {
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
                action = -1;
            }
        }
        if (!open && keyCode >= '1' && keyCode <= '5') {
            setRating((keyCode - '0') * 10);
            return;
        }
        if (!open && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
            // LEFT at one star asks for 0 and RIGHT at five asks for 60; setRating clamps both
            // back, so the ends hold.
            setRating(this.selectedRating + (action == Canvas.LEFT ? -10 : 10));
            return;
        }
        super.keyPressed(keyCode);
    }
}
