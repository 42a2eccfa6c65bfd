/*
 * layout recomputes the box's size, position and option rows from the screen size, the cached
 * fonts, the wrapped text and the reserve. It runs after every content or option change and again
 * on each paint, and paint walks y the same way, so the two must stay in step. handleKey turns
 * select or fire into a choice of the focused option, and up and down into focus moves. onLayout
 * closes the box and passes the option's command to the host's listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Modal box with an optional title, wrapped text and option rows. Choosing an option closes the
 * box and sends the option's command to the screen's listener. Type 1 is a choice between
 * options; the other types are messages closed with the right soft key or select.
 */
public class FormDialog extends BorderedPanel {
    private int type;
    private String title;
    private String content = "";
    /**
     * Cached font id for the body text until setContent changes it.
     */
    private int fontId = 6;
    private Vector lines = new Vector();
    public ScrollingLabel imageLabel;
    /** Room kept below the text for a subclass's own drawing. */
    int reserve;

    public FormDialog(int type) {
        this(type, null);
    }

    public FormDialog(int type, String title) {
        this.type = type;
        this.title = title;
        // Messages get command 36 on the right soft key at once; a choice box gets one only
        // through setAllowCancel(true).
        if (type != 1) {
            setRightCommandId(36);
        }
        layout();
    }

    public final void setContent(String text, int fontId) {
        // Null text becomes "" so wrapping always gets a string.
        this.content = text == null ? "" : text;
        this.fontId = fontId;
        layout();
    }

    public final void setContent(String title, String text, int fontId) {
        this.title = title;
        setContent(text, fontId);
    }

    /**
     * A cancelable box gets a CLOSE soft key that closes it without a choice.
     */
    public final void setAllowCancel(boolean allow) {
        if (allow) {
            setRightCommandId(36);
        } else if (this.type == 1) {
            this.rightCommandId = -1;
            this.rightCommand = null;
        }
    }

    public final void addOption(int labelId, int command) {
        addOption(UiStrings.labels[labelId], command);
    }

    public final void addOption(String label, int command) {
        addChild(new CheckItem(label, command, 1));
        layout();
    }

    private void layout() {
        // 8 px margin each side; the inner width also drops both corners and 4 px. Example: screen
        // 176, cornerSize 6 gives width 160 and inner 144.
        this.width = UiHelper.renderer.screenWidth - 16;
        int inner = this.width - 2 * this.cornerSize - 4;
        TextItem font = UiHelper.getCachedFont(this.fontId);
        int y = this.cornerSize;
        if (this.imageLabel != null) {
            this.imageLabel.posX = (this.width - this.imageLabel.width) >> 1;
            this.imageLabel.posY = y;
            y += this.imageLabel.height + 2;
        }
        if (this.title != null) {
            y += UiHelper.getCachedFont(3).height + 2;
        }
        this.lines = UiHelper.wrapTextWithFont(this.content, this.fontId, inner);
        // Text block, then a 4 px gap and the reserve before the option rows.
        y += this.lines.size() * font.height + 4 + this.reserve;
        // Only CheckItem children are stacked, each at the inner width with a 2 px gap.
        for (int i = 0; i < getChildCount(); i++) {
            Widget child = getChild(i);
            if (child instanceof CheckItem) {
                child.posX = this.cornerSize + 2;
                child.posY = y;
                child.width = inner;
                y += child.height + 2;
            }
        }
        this.height = y + this.cornerSize;
        this.posX = (UiHelper.renderer.screenWidth - this.width) >> 1;
        // Centred on screen, e.g. screen height 220 and height 100 give posY 60; a box taller than
        // the screen is pinned to the top.
        this.posY = (UiHelper.renderer.screenHeight - this.height) >> 1;
        if (this.posY < 0) {
            this.posY = 0;
        }
    }

    public boolean handleKey(int key) {
        int action = -1;
        // Game actions are looked up only for negative key codes with a host; an exception leaves
        // -1.
        if (this.host != null && key < 0) {
            try {
                action = ((Canvas) this.host).getGameAction(key);
            } catch (Exception e) {
                action = -1;
            }
        }
        Widget option = getFocusedChild();
        // With no option focused a message closes, but a choice box stays open; the key is
        // consumed either way.
        if (key == UiHelper.renderer.selectKey || action == Canvas.FIRE) {
            if (option instanceof CheckItem) {
                onLayout(((CheckItem) option).itemIndex);
            } else if (this.type != 1) {
                deactivate();
            }
            return true;
        }
        if (action == Canvas.UP || action == Canvas.DOWN) {
            // UP and DOWN are consumed even at the ends; notifyChanged runs only when focus moved.
            if (action == Canvas.UP ? focusPrevious() : focusNext()) {
                notifyChanged();
            }
            return true;
        }
        return super.handleKey(key);
    }

    public final void onLayout(int command) {
        // Closes first, then the listener gets the host and the command; with no listener the box
        // just closes.
        deactivate();
        if (this.host != null && this.host.listener != null) {
            this.host.listener.handleExtraCommand(this.host, command);
        }
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        layout();
        g.translate(this.posX, this.posY);
        paintBorder(g);
        TextItem font = UiHelper.getCachedFont(this.fontId);
        int y = this.cornerSize;
        if (this.imageLabel != null) {
            y += this.imageLabel.height + 2;
        }
        if (this.title != null) {
            TextItem titleFont = UiHelper.getCachedFont(3);
            // Title clipped to width minus 8 and drawn centred, anchor 17 being HCENTER | TOP.
            titleFont.draw(g, this.width >> 1, y, ImageItem.fit(titleFont, this.title, this.width - 8), 0, 17);
            y += titleFont.height + 2;
        }
        for (int i = 0; i < this.lines.size(); i++) {
            font.draw(g, this.width >> 1, y, (String) this.lines.elementAt(i), 0, 17);
            y += font.height;
        }
        paintChildren(g);
        // Undoes the translation so later drawing uses screen coordinates.
        g.translate(-this.posX, -this.posY);
    }
}
