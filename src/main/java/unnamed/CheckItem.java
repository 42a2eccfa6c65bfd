/*
 * A row widget with a text label that is drawn over a background image split into two clipped
 * halves, so the image fills both ends of any width. Focused rows use the normal background, white
 * text, the left icon and an arrow. Unfocused rows use the dim background and a colour set by
 * state. Mode 0 makes a full-width selectable row; other modes are sized to the label. The select
 * key reports itemIndex to a parent BorderedPanel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckItem extends FocusContainer {
    public String label;
    /**
     * Passed to the parent panel's onLayout on select; -1 if never set.
     */
    public int itemIndex = -1;
    private int fontId = 3;
    private Image normalBackground;
    private Image dimBackground;
    private int padding = 4;
    private boolean selectable = false;
    /**
     * 0 gives a full-width selectable row with font 3; any other value gives a label-sized row
     * with font 15.
     */
    private int mode;
    private int highlightColor = 0x0F4ECE;
    /**
     * Used only when the row is unfocused and enabled, to draw the text in highlightColor instead
     * of black.
     */
    public boolean highlighted = false;
    private Image leftIcon;
    private Image rightIcon;

    public CheckItem(int labelIndex, int itemIndex) {
        // labelIndex indexes UiStrings.labels.
        this(UiStrings.labels[labelIndex], itemIndex, 0);
    }

    public CheckItem(String label, int itemIndex) {
        this(label, itemIndex, 0);
    }

    public CheckItem(String label, int itemIndex, int mode) {
        // Icon ids of -1 mean no icons are loaded.
        this(-1, -1, label, itemIndex, mode);
    }

    public CheckItem(int leftIconId, int rightIconId, String label, int itemIndex, int mode) {
        this.mode = mode;
        this.label = label;
        this.itemIndex = itemIndex;

        if (this.normalBackground == null) {
            this.normalBackground = ImageLoader.loadImage(UiHelper.config.bi);
            this.dimBackground = ImageLoader.loadImage(UiHelper.config.bj);
        }

        // The row height always equals the background image height.
        this.height = this.normalBackground.getHeight();
        if (this.mode == 0) {
            this.width = UiHelper.renderer.A;
            this.selectable = true;
        } else {
            this.fontId = 15;
            // Label width plus padding on both sides; a 50px label with padding 4 gives 58.
            this.width = UiHelper.getCachedFont(this.fontId).stringWidth(this.label) + this.padding * 2;
            this.selectable = false;
        }

        // Icons load only when both ids are given.
        if (rightIconId != -1 && leftIconId != -1) {
            leftIcon = ImageLoader.loadImage(leftIconId);
            rightIcon = ImageLoader.loadImage(rightIconId);
        }
    }

    public final int preferredWidth() {
        // Always measured from the label, even in mode 0 where the real width is the renderer
        // width.
        return UiHelper.getCachedFont(this.fontId).stringWidth(this.label) + this.padding * 2;
    }

    public final void setFontId(int fontId) {
        this.fontId = fontId;
        // Only compact rows resize when the font changes.
        if (this.mode != 0) {
            this.width = UiHelper.getCachedFont(this.fontId).stringWidth(this.label) + this.padding * 2;
        }
    }

    public final void paint(Graphics g) {
        TextItem font = UiHelper.getCachedFont(this.fontId);
        int x = this.padding;
        Image arrow;

        // The left half is drawn at x 0 and the right half is placed so the image's right edge
        // meets the row's edge, with anchor 20 being TOP|LEFT. For width 200 and a 120px image,
        // clip 0-100 draws at 0 and clip 100-200 draws at 80, which covers the whole row.
        if (isFocused()) {
            // Focused state: draw active background
            g.setClip(0, 0, this.width / 2, this.normalBackground.getHeight());
            g.drawImage(this.normalBackground, 0, 0, 20);
            g.setClip(this.width / 2, 0, this.width / 2, this.normalBackground.getHeight());
            g.drawImage(this.normalBackground, this.width - this.normalBackground.getWidth(), 0, 20);
            // Restores the full clip before the icons and text are drawn.
            g.setClip(0, 0, this.width, this.height);
            g.setColor(0xFFFFFF);

            if (this.leftIcon != null) {
                g.drawImage(this.leftIcon, 0, 0, 20);
                // The text moves right past the icon plus a 2px gap.
                x += this.leftIcon.getWidth() + 2;
            }

            if (this.selectable && (arrow = ImageLoader.loadImage(UiHelper.config.bH)) != null) {
                // Centred vertically, because >> binds looser than minus: height 30 and arrow 10
                // give y 10.
                g.drawImage(arrow, this.width - arrow.getWidth() - 1, this.height - arrow.getHeight() >> 1, 20);
            }

        } else {
            // Unfocused state: draw dim background
            g.setClip(0, 0, this.width / 2, this.dimBackground.getHeight());
            g.drawImage(this.dimBackground, 0, 0, 20);
            g.setClip(this.width / 2, 0, this.width / 2, this.dimBackground.getHeight());
            // The unfocused right half sits 2px further left than in the focused case.
            g.drawImage(this.dimBackground, this.width - this.dimBackground.getWidth() - 2, 0, 20);
            g.setClip(0, 0, this.width, this.height);

            if (this.rightIcon != null) {
                g.drawImage(this.rightIcon, 0, 0, 20);
                x += this.leftIcon.getWidth() + 2;
            }

            // The colour is grey when disabled, highlightColor when highlighted, and black
            // otherwise.
            if (super.enabled) {
                if (this.highlighted) {
                    g.setColor(this.highlightColor);
                } else {
                    g.setColor(0x000000);
                }
            } else {
                g.setColor(0x808080);
            }
        }

        // The font gets the background that matches the current focus state, with zero offsets.
        if (this.normalBackground != null && this.dimBackground != null) {
            if (isFocused()) {
                font.icon = this.normalBackground;
            } else {
                font.icon = this.dimBackground;
            }
            font.offsetX = 0;
            font.offsetY = 0;
        }

        // The label is centred vertically and drawn in the colour just set on g.
        font.draw(g, x, this.height - font.height >> 1, this.label, g.getColor(), 20);
    }

    public final boolean handleKey(int key) {
        // The key is consumed only when the row is enabled and its parent is a BorderedPanel;
        // otherwise false lets other handlers see it.
        if (key == UiHelper.renderer.selectKey && super.enabled && super.parent instanceof BorderedPanel) {
            BorderedPanel panel = (BorderedPanel) super.parent;
            panel.onLayout(this.itemIndex);
            return true;
        } else {
            return false;
        }
    }

    public final boolean isActive() {
        // Active only when visible, focusable and enabled all hold.
        if (super.visible && super.focusable && super.enabled) {
            return true;
        } else {
            return false;
        }
    }
}
