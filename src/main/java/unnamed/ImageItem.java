/*
 * Lays out, paints and handles keys for one form row according to its kind, and reports what the
 * user does as command numbers to the root screen's listener. layout measures the label, star
 * line, wrapped text and notes, choice line, subtitle and editor, and stores the wrapped lines
 * that paint then draws, so layout has to run again after the text or width changes. A key goes
 * first to the editor, then to the mark key, then to left/right cycling of an option row, and last
 * to select or fire through activate. The field setters and getters forward to the editor and do
 * nothing, or return a fixed value, when there is none.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of an AlertForm: an item that sends its command when chosen, a text field, a
 * label/value field, a choice between options, wrapped text or an image. focusIndex is the label
 * id the right soft key shows while the row has focus (-1 keeps the screen's own).
 */
public class ImageItem extends FocusContainer {
    public static final int KIND_ITEM = 1;
    public static final int KIND_BUTTON = 2;
    public static final int KIND_TEXT = 3;
    public static final int KIND_FIELD = 4;
    public static final int KIND_OPTIONS = 5;
    public static final int KIND_IMAGE = 6;
    public static final int KIND_INFO = 7;
    public static final int KIND_INPUT = 17;
    /**
     * Fill colour of a focused row; text drawn on it turns white. Input rows never get it.
     */
    private static final int HIGHLIGHT = 0x0F4ECE;
    /**
     * Font id for the subtitle and for wrapped lines in every kind except text rows.
     */
    private static final int SMALL_FONT = 6;

    public Image icon;
    public Image focusedIcon;
    public int focusIndex = -1;
    public int altFocusIndex = -1;
    /**
     * While set, the next handleKey call clears it and activates the row, whatever key it gets.
     */
    public boolean keyHandled;
    /** Command sent to the listener when the row is chosen, -1 for none. */
    public int index = -1;
    /**
     * One of the KIND_ constants; it chooses the layout and paint path and which keys do anything.
     */
    public int kind;
    /**
     * When present, it gets keys first, serves text, caret, hint and completion calls, and is
     * placed by layout below the rest of the row.
     */
    public Releasable editor;
    /** Takes the field's completion when focus leaves it. */
    public boolean autoComplete;

    String label;
    String subtitle;
    String text;
    /** More paragraphs after the text, each wrapped on its own. */
    Vector notes;
    int fontId = 3;
    /**
     * -1 means black while the row is enabled.
     */
    int textColor = -1;
    /**
     * -1 hides the count; otherwise it is added to the label as " (n)".
     */
    int count = -1;
    /**
     * Rating in tenths, -1 for none; item rows draw the stars at the right of the label line,
     * other kinds on a 12-pixel line of their own.
     */
    int rating = -1;
    String[] choices;
    int choice;
    /**
     * When false, left/right do not cycle, activate reports -121 instead of -101 and the value is
     * drawn without the "< >" marks.
     */
    boolean choiceEditable = true;
    Image image;
    /**
     * Only button rows read it; they draw the label centred in a box.
     */
    boolean centered;
    /**
     * Shrinks the padding from 3 pixels to 1.
     */
    boolean compact;
    /**
     * A key code, or for non-digit keys a game action, that sends markCommand; -1 turns it off.
     */
    int markKey = -1;
    int markCommand = -1;
    /**
     * Wrapped text built by layout and drawn by paint; null when there is no text.
     */
    Vector lines;

    /**
     * A label is one line: an '@' in it (street@ city) shows as ','.
     */
    public ImageItem(int kind, String label) {
        this.kind = kind;
        this.label = label != null ? label.replace('@', ',') : null;
    }

    public boolean isActive() {
        return this.focusable && this.visible && this.enabled;
    }

    /**
     * The selected choice of an option row.
     */
    public final int getIndex() {
        return this.choice;
    }

    /**
     * The field's text with any completion, or the shown value of a label/value row.
     */
    public final String getValue() {
        if (this.editor != null) {
            // The completion is added to the typed text, so a field showing "Spr" with completion
            // "ing" gives "Spring".
            return this.editor.getText() + this.editor.getCompletion();
        }
        return this.text;
    }

    public final String getText() {
        // Without an editor this returns the label, unlike getValue, which returns the text.
        return this.editor != null ? this.editor.getText() : this.label;
    }

    public final void setText(String value) {
        if (this.editor != null) {
            this.editor.setText(value);
        } else {
            this.text = value;
            // New text can change the number of wrapped lines and so the row height.
            relayout();
        }
    }

    public final void setIcons(int iconId, int focusedIconId) {
        this.icon = ImageLoader.loadImage(iconId);
        this.focusedIcon = ImageLoader.loadImage(focusedIconId);
        notifyChanged();
    }

    public final void setLabel(String label) {
        this.label = label;
        notifyChanged();
    }

    public final void setHint(String hint) {
        if (this.editor != null) {
            this.editor.setHint(hint);
        }
    }

    public final void setMultiWord(boolean multiWord) {
        if (this.editor != null) {
            this.editor.multiWord = multiWord;
        }
    }

    public final void setInputMode(int mode) {
        if (this.editor != null) {
            this.editor.setInputMode(mode);
        }
    }

    public final void setCompletion(String completion) {
        if (this.editor != null) {
            this.editor.setCompletion(completion);
        }
    }

    public final void setCursorAtEnd(boolean atEnd) {
        if (this.editor != null) {
            this.editor.setCursorAtEnd(atEnd);
        }
    }

    public final boolean isCursorAtEnd() {
        // Reports true when there is no editor.
        return this.editor == null || this.editor.isCursorAtEnd();
    }

    public final int getCaret() {
        return this.editor != null ? this.editor.getCaret() : 0;
    }

    public final void setCaret(int caret) {
        if (this.editor != null) {
            this.editor.setCaret(caret);
        }
    }

    public final boolean isEmptyInput() {
        // Reports true when there is no editor.
        return this.editor == null || this.editor.isEmptyInput();
    }

    /**
     * Opens the choices of an option row in a popup; the pick becomes the row's choice and is
     * reported as -122.
     */
    public final void open() {
        GameScreen screen = getRootSurface();
        // A row without choices, or one not yet on a screen, does nothing.
        if (this.choices == null || screen == null) {
            return;
        }
        // Each choice's id is its own position, so the id the popup gives back is the index choose
        // expects.
        int[] ids = new int[this.choices.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        PopupPanel popup = new PopupPanel(this.label);
        popup.setItems(this.choices, ids);
        popup.chooser = this;
        // The popup opens with the current choice focused.
        popup.setFocusIndex(this.choice);
        popup.setRightCommandId(36);
        // The popup becomes the screen's hint bubble and gets the screen as host before it is
        // shown.
        screen.hintBubble = popup;
        popup.host = screen;
        popup.show();
    }

    final void choose(int choice) {
        // A pick out of range, or on a row with no choices, changes nothing and sends nothing.
        if (choice >= 0 && this.choices != null && choice < this.choices.length) {
            this.choice = choice;
            notifyChanged();
            // Sent after the choice is stored, so a listener that calls getIndex sees the new
            // value.
            send(-122);
        }
    }

    /**
     * Chooses the row: an option row asks the listener to open it (-101) or, when it can't be
     * edited here, reports -121; any other row sends its command.
     */
    public final boolean activate() {
        // A disabled row reports the key as unhandled.
        if (!this.enabled) {
            return false;
        }
        if (this.kind == KIND_OPTIONS) {
            send(this.choiceEditable ? -101 : -121);
            return true;
        }
        // -1 means no command, so the key is reported unhandled and can be used elsewhere.
        if (this.index != -1) {
            send(this.index);
            return true;
        }
        return false;
    }

    public boolean handleKey(int key) {
        if (this.keyHandled) {
            // The soft key bar replays its right key here.
            this.keyHandled = false;
            return activate();
        }
        // Keys the editor consumes never reach the mark, cycling or select checks below.
        if (this.editor != null && this.editor.handleKey(key)) {
            return true;
        }
        int action = findNextIndex(key);
        // Digit keys match only by their own code, never by the action found for them, so typing a
        // number does not cycle, mark or activate.
        boolean digit = key >= '0' && key <= '9';
        if (this.markKey != -1 && (key == this.markKey || (!digit && action == this.markKey))) {
            send(this.markCommand);
            return true;
        }
        if (this.kind == KIND_OPTIONS && this.choiceEditable && !digit
                && (action == Canvas.LEFT || action == Canvas.RIGHT) && this.choices.length > 0) {
            // Stepping by length-1 moves back one place modulo the length: with 3 choices, LEFT
            // from 0 gives (0+2)%3 = 2, and RIGHT from 2 gives 3%3 = 0.
            int step = action == Canvas.LEFT ? this.choices.length - 1 : 1;
            choose((this.choice + step) % this.choices.length);
            return true;
        }
        if (key == UiHelper.renderer.selectKey || (!digit && action == Canvas.FIRE)) {
            return activate();
        }
        return false;
    }

    public void onHidden() {
        // The pending completion is accepted before the base class handles hiding.
        if (this.autoComplete && this.editor != null) {
            this.editor.acceptCompletion();
        }
        super.onHidden();
    }

    private void send(int command) {
        // With no root screen or no listener the command is dropped.
        GameScreen screen = getRootSurface();
        if (screen != null && screen.listener != null) {
            screen.listener.handleExtraCommand(screen, command);
        }
    }

    private void relayout() {
        GameScreen screen = getRootSurface();
        // Inside an AlertForm the whole form is laid out again, because a new height moves every
        // row below.
        if (screen instanceof AlertForm) {
            ((AlertForm) screen).layoutItems();
        } else {
            notifyChanged();
        }
    }

    private int pad() {
        return this.compact ? 1 : 3;
    }

    private int textLeft() {
        // Example: not compact with a 16-pixel icon gives 3+2+16+3 = 24; with no icon, 5.
        return pad() + 2 + (this.icon != null ? this.icon.getWidth() + 3 : 0);
    }

    /**
     * Sets the width and works out the height; a text field is placed below its label.
     */
    final void layout(int width, int minHeight) {
        TextItem font = UiHelper.getCachedFont(this.fontId);
        TextItem small = UiHelper.getCachedFont(SMALL_FONT);
        int h = pad();
        if (this.kind == KIND_IMAGE) {
            // An image row keeps a height it already has, otherwise takes the image height, and
            // gets no padding.
            h = this.height > 0 ? this.height : (this.image != null ? this.image.getHeight() : 0);
        } else {
            if (this.label != null && this.label.length() > 0) {
                h += font.height;
            }
            // Item rows draw their stars on the label line, so only other kinds need the extra 12
            // pixels.
            if (this.rating >= 0 && this.kind != KIND_ITEM) {
                h += 12;
            }
            // Cleared first so a row whose text is now null draws no old lines.
            this.lines = null;
            if (this.text != null) {
                int lineFont = this.kind == KIND_TEXT ? this.fontId : SMALL_FONT;
                // Right margin is 10 for field rows, whose lines paint indents by 6, and 4
                // otherwise; width 176 with no icon leaves 167, or 161 for a field.
                int room = width - textLeft() - (this.kind == KIND_FIELD ? 10 : 4);
                this.lines = new Vector();
                // in a text or field row an '@' starts a new line, as in "name,street@ city, state zip"
                for (String rest = this.text; rest != null; ) {
                    // Each piece up to an '@' is wrapped on its own, so "A@B" always breaks after
                    // "A"; the loop ends when no '@' remains.
                    int at = this.kind == KIND_TEXT || this.kind == KIND_FIELD ? rest.indexOf('@') : -1;
                    Vector part = UiHelper.wrapTextWithFont(at < 0 ? rest : rest.substring(0, at), lineFont, room);
                    for (int j = 0; j < part.size(); j++) {
                        this.lines.addElement(part.elementAt(j));
                    }
                    rest = at < 0 ? null : rest.substring(at + 1);
                }
                // Notes are read only inside the text branch, so a row with null text shows none.
                for (int i = 0; this.notes != null && i < this.notes.size(); i++) {
                    Vector more = UiHelper.wrapTextWithFont((String) this.notes.elementAt(i), lineFont, room);
                    for (int j = 0; j < more.size(); j++) {
                        this.lines.addElement(more.elementAt(j));
                    }
                }
                // Line height follows the same font choice used for wrapping.
                h += this.lines.size() * (this.kind == KIND_TEXT ? font.height : small.height);
            }
            if (this.choices != null) {
                h += font.height;
            }
            if (this.subtitle != null) {
                h += small.height;
            }
            if (this.editor != null) {
                // A multiline editor is two font-3 lines tall, plus 6 pixels.
                int lines = this.editor.multiline ? 2 : 1;
                this.editor.setBoundsNoNotify(pad() + 2, h + 1, width - 2 * pad() - 4, lines * UiHelper.getCachedFont(3).height + 6);
                // The extra 2 pixels leave a gap under the editor before the bottom padding.
                h += this.editor.height + 2;
            }
            h += pad();
            // The row is at least as tall as its icon plus padding above and below: a 16-pixel
            // icon, not compact, gives 22.
            if (this.icon != null && h < this.icon.getHeight() + 2 * pad()) {
                h = this.icon.getHeight() + 2 * pad();
            }
        }
        // The minimum height applies to every kind, image rows included.
        if (h < minHeight) {
            h = minHeight;
        }
        this.width = width;
        this.height = h;
    }

    public void paint(Graphics g) {
        boolean focused = this.focusable && isFocused();
        if (focused && this.kind != KIND_INPUT) {
            g.setColor(HIGHLIGHT);
            g.fillRect(0, 0, this.width, this.height);
        }
        if (this.kind == KIND_IMAGE) {
            if (this.image != null) {
                g.drawImage(this.image, this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        // White on the highlight, grey when disabled, otherwise textColor, or black when it is -1.
        int color = focused && this.kind != KIND_INPUT ? 0xFFFFFF : (!this.enabled ? 0x808080
                : (this.textColor != -1 ? this.textColor : 0));
        TextItem font = UiHelper.getCachedFont(this.fontId);
        TextItem small = UiHelper.getCachedFont(SMALL_FONT);
        int x = textLeft();
        // Same 4-pixel right margin that layout uses when wrapping non-field rows.
        int room = this.width - x - 4;
        int y = pad();
        Image shown = focused && this.focusedIcon != null ? this.focusedIcon : this.icon;
        if (shown != null) {
            g.drawImage(shown, pad() + 2, pad(), Graphics.TOP | Graphics.LEFT);
        }
        if (this.label != null && this.label.length() > 0) {
            String main = this.label;
            String rest = null;
            String lead = null;
            // "%%" puts the part after it behind the main label in the second colour, so
            // "Cafe%%0.5mi" gives main "Cafe" and rest "0.5mi"; a single '%' is looked for only
            // when there is no "%%".
            int split = main.indexOf("%%");
            if (split >= 0) {
                rest = main.substring(split + 2);
                main = main.substring(0, split);
            } else if ((split = main.indexOf('%')) >= 0) {
                // "[0.8mi]% Name": the part before a single % leads in the second colour
                lead = main.substring(0, split);
                main = main.substring(split + 1);
            }
            // The count is added after the split, so it always follows the main part: "Inbox" with
            // count 3 shows "Inbox (3)".
            if (this.count >= 0) {
                main = main + " (" + this.count + ")";
            }
            if (this.kind == KIND_BUTTON && this.centered) {
                // Box width is the text plus 6 pixels each side, capped at width-4; width 176 with
                // 40-pixel text gives w 52 and left 62.
                int w = Math.min(font.stringWidth(main) + 12, this.width - 4);
                int left = (this.width - w) >> 1;
                g.setColor(focused ? 0xFFFFFF : 0x808080);
                g.drawRect(left, y - 1, w - 1, font.height + 1);
                // Anchor 20 is Graphics.TOP|LEFT (16+4).
                font.draw(g, left + 6, y, fit(font, main, w - 12), color, 20);
            } else {
                int shift = 0;
                if (lead != null) {
                    // The lead is fitted first, the main part gets what is left, and the rest gets
                    // what remains after both.
                    lead = fit(font, lead, room);
                    font.draw(g, x, y, lead, focused ? 0xFFFFFF : 0x606060, 20);
                    shift = font.stringWidth(lead);
                }
                main = fit(font, main, room - shift);
                font.draw(g, x + shift, y, main, color, 20);
                if (rest != null && rest.length() > 0) {
                    int used = shift + font.stringWidth(main);
                    font.draw(g, x + used, y, fit(font, rest, room - used), focused ? 0xFFFFFF : 0x606060, 20);
                }
            }
            if (this.rating >= 0 && this.kind == KIND_ITEM) {
                // Five stars at an 11-pixel pitch take 55 pixels, set 4 from the right edge and
                // centred on the 10-pixel star height.
                drawStars(g, this.width - 5 * 11 - 4, y + (font.height - 10) / 2, this.rating, color);
            }
            y += font.height;
        }
        if (this.rating >= 0 && this.kind != KIND_ITEM) {
            drawStars(g, x, y + 1, this.rating, color);
            y += 12;
        }
        if (this.lines != null) {
            TextItem lineFont = this.kind == KIND_TEXT ? font : small;
            for (int i = 0; i < this.lines.size(); i++) {
                lineFont.draw(g, this.kind == KIND_FIELD ? x + 6 : x, y, (String) this.lines.elementAt(i), color, 20);
                y += lineFont.height;
            }
        }
        if (this.choices != null && this.choices.length > 0) {
            String value = this.choices[this.choice];
            // The "< >" marks appear only while the choice can be changed.
            if (this.choiceEditable && this.enabled) {
                value = "< " + value + " >";
            }
            font.draw(g, x + 6, y, fit(font, value, room - 6), color, 20);
            y += font.height;
        }
        if (this.subtitle != null) {
            small.draw(g, x, y, fit(small, this.subtitle, room), focused ? 0xFFFFFF : 0x606060, 20);
        }
        GameScreen screen = getRootSurface();
        // Drawn only on the focused row of a checkable AlertForm: two lines forming a 9-pixel
        // tick, centred vertically near the right edge.
        if (focused && screen instanceof AlertForm && ((AlertForm) screen).checkable) {
            // A check mark on the row the list commands act on.
            g.setColor(0xFFFFFF);
            int cx = this.width - 12;
            int cy = this.height >> 1;
            g.drawLine(cx, cy, cx + 3, cy + 3);
            g.drawLine(cx + 3, cy + 3, cx + 9, cy - 3);
        }
        // Children are painted last, over the row.
        paintChildren(g);
    }

    /**
     * Cuts the text to the width, ending it with "..." when it is cut.
     */
    static String fit(TextItem font, String s, int width) {
        // Shortens one character at a time, from length-1 down to 1, until the text plus "..."
        // fits; if even one character does not fit, or a one-character string is too wide, the
        // result is "".
        if (s == null || font.stringWidth(s) <= width) {
            return s;
        }
        for (int n = s.length() - 1; n > 0; n--) {
            String cut = s.substring(0, n) + "...";
            if (font.stringWidth(cut) <= width) {
                return cut;
            }
        }
        return "";
    }

    /**
     * Draws five stars for a rating in tenths (0 to 50); a remainder of 3 to 7 gives a half star.
     */
    static void drawStars(Graphics g, int x, int y, int rating, int color) {
        // 37 gives 3 full and a half (rest 7); 38 rounds up to 4 full (rest 8); 32 gives 3 full
        // with no half, since a rest of 1 or 2 is dropped.
        int full = rating / 10;
        int rest = rating % 10;
        if (rest > 7) {
            full++;
        }
        boolean half = rest >= 3 && rest <= 7;
        // Each star is 10 pixels wide, at an 11-pixel pitch, and made of an upward and a downward
        // triangle.
        for (int i = 0; i < 5; i++) {
            int sx = x + i * 11;
            g.setColor(i < full || (half && i == full) ? 0xF0B000 : 0xC0C0C0);
            g.fillTriangle(sx + 5, y, sx, y + 10, sx + 10, y + 10);
            g.fillTriangle(sx, y + 3, sx + 10, y + 3, sx + 5, y + 10);
            // The whole star is first filled gold, then its right half is painted over in grey.
            if (half && i == full) {
                // The right half of a half star is grey.
                g.setColor(0xC0C0C0);
                g.fillTriangle(sx + 5, y, sx + 5, y + 10, sx + 10, y + 10);
                g.fillTriangle(sx + 5, y + 3, sx + 10, y + 3, sx + 5, y + 10);
            }
        }
        // Leaves the caller's colour set on return.
        g.setColor(color);
    }
}
