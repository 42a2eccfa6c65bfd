/*
 * Keeps a StringBuffer and a caret that handleKey edits. Every edit goes through changed, which
 * marks the field modified and drops the completion. It then sends -100 at once or, when
 * notifyDelay is set, only after the last of a run of edits. Multi-tap and delayed events share
 * one Timer that is made only when needed. stopIfIdle cancels it once no tap window or event is
 * pending, and schedule makes a new one when needed. paint keeps the caret in view by shifting
 * single-line text sideways, or wraps multi-line text and shows its last lines.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Editable text box of a form row. Keypad digits type by multi-tap in the letter modes (3 and 4),
 * and as digits in mode 1; other printable keys go through DeviceCharMapper. Each change is
 * reported to the screen's listener as -100, after notifyDelay ms of quiet when that is set.
 */
public final class Releasable extends Widget {
    /**
     * Indexed by the digit: a new press types the first character, and each quick repeat steps to
     * the next one, wrapping around.
     */
    private static final String[] TAPS = {" 0", ".,?!'-@:/1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    /**
     * Milliseconds during which a repeated key still cycles the last character; the same window
     * times the tap underline and the timer's idle check.
     */
    private static final int TAP_TIME = 1000;
    private static final int FONT = 3;

    private StringBuffer text = new StringBuffer();
    private int caret;
    private int inputMode = 4;
    private String hint;
    private String completion = "";
    public String suggestion = "";
    public boolean capitalize;
    public boolean editable = true;
    public boolean multiline;
    public boolean modified;
    public boolean expandable;
    public boolean multiWord;
    /**
     * Only a positive value limits the length; -1 or 0 leave the text unbounded.
     */
    public int maxLength = -1;
    /**
     * At zero or below, each change is sent at once.
     */
    public int notifyDelay;
    /**
     * -1 means no character is open to multi-tap.
     */
    private int lastKey = -1;
    private int tapIndex;
    private long lastTapTime;
    /**
     * Pixel shift of single-line text, kept between paints so the view moves only when the caret
     * leaves it.
     */
    private int scrollX;
    private Timer timer;
    /**
     * The one delayed change event waiting to run; guarded by this object's lock because the timer
     * thread clears it.
     */
    private TimerTask pendingNotify;

    public Releasable(String value, int inputMode, int maxLength) {
        // maxLength is set before setText so that an over-long initial value is cut.
        this.inputMode = inputMode;
        this.maxLength = maxLength;
        setText(value);
        // Three pixels of padding above and below the text line.
        this.height = UiHelper.getCachedFont(FONT).height + 6;
    }

    public final String getText() {
        return this.text.toString();
    }

    /**
     * The caret goes to the end. No change event is sent.
     */
    public final void setText(String value) {
        this.text = new StringBuffer(value == null ? "" : value);
        if (this.maxLength > 0 && this.text.length() > this.maxLength) {
            this.text.setLength(this.maxLength);
        }
        this.caret = this.text.length();
        // Dropping lastKey stops the next digit from cycling a character of the old text.
        this.lastKey = -1;
        notifyChanged();
    }

    /**
     * Sets the text with the caret at the end or the start; notify reports it as a change.
     */
    public final void setValue(boolean caretAtEnd, boolean notify, String value) {
        setText(value);
        // setText already leaves the caret at the end, so only the start case moves it.
        this.caret = caretAtEnd ? this.text.length() : 0;
        if (notify) {
            changed();
        }
    }

    public final void setHint(String hint) {
        this.hint = hint;
        notifyChanged();
    }

    public final void setSuggestion(String suggestion) {
        this.suggestion = suggestion == null ? "" : suggestion;
        notifyChanged();
    }

    /**
     * Takes the given text as the field's text and drops the suggestion.
     */
    public final void accept(String value) {
        setText(value);
        this.suggestion = "";
        // modified is set, but unlike changed no -100 is sent.
        this.modified = true;
    }

    /**
     * The completion is drawn after the text; RIGHT at the end takes it.
     */
    public final void setCompletion(String completion) {
        this.completion = completion == null ? "" : completion;
        notifyChanged();
    }

    public final String getCompletion() {
        return this.completion;
    }

    public final void acceptCompletion() {
        if (this.completion.length() > 0) {
            // For example, text Ber with completion lin becomes Berlin with the caret at 6,
            // followed by one change event.
            String value = this.text.toString() + this.completion;
            // Cleared first so that setText's repaint no longer draws the completion after the new
            // text.
            this.completion = "";
            setText(value);
            changed();
        }
    }

    public final void setInputMode(int inputMode) {
        this.inputMode = inputMode;
        this.lastKey = -1;
    }

    public final int getCaret() {
        return this.caret;
    }

    public final void setCaret(int caret) {
        // Clamped to the text: on abc, -3 gives 0 and 99 gives 3.
        this.caret = Math.max(0, Math.min(caret, this.text.length()));
        notifyChanged();
    }

    public final boolean isCursorAtEnd() {
        return this.caret == this.text.length();
    }

    public final void setCursorAtEnd(boolean atEnd) {
        setCaret(atEnd ? this.text.length() : 0);
    }

    public final boolean isEmptyInput() {
        return this.text.length() == 0;
    }

    /**
     * Stops the timer that ends a multi-tap and sends delayed change events.
     */
    public final synchronized void release() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.pendingNotify = null;
    }

    private boolean usable() {
        // Only the direct parent's enabled flag is checked.
        return this.enabled && (this.parent == null || this.parent.enabled);
    }

    public final boolean handleKey(int key) {
        if (!this.editable || !usable()) {
            return false;
        }
        // The result is only compared with Canvas game actions below.
        int action = findNextIndex(key);
        // Digit keys skip the direction and FIRE branches, so a digit that also maps to one of
        // them is still typed.
        boolean digit = key >= '0' && key <= '9';
        // Deletes the character before the caret: abc with the caret at 2 becomes ac with the
        // caret at 1.
        if (key == UiHelper.renderer.clearKey || key == 8 || key == -8) {
            if (this.caret == 0) {
                // Nothing left to delete: the pending suggestions are dropped.
                send(-118);
                return true;
            }
            this.text.deleteCharAt(this.caret - 1);
            this.caret--;
            this.lastKey = -1;
            changed();
            return true;
        }
        if (!digit && action == Canvas.LEFT) {
            if (this.caret == 0) {
                // At the start, LEFT is left unhandled for the caller.
                return false;
            }
            this.caret--;
            this.lastKey = -1;
            notifyChanged();
            return true;
        }
        if (!digit && action == Canvas.RIGHT) {
            this.lastKey = -1;
            // RIGHT first moves the caret, then at the end takes the completion, and only when
            // there is none does it send -117.
            if (this.caret < this.text.length()) {
                this.caret++;
                notifyChanged();
            } else if (this.completion.length() > 0) {
                acceptCompletion();
            } else {
                // At the end with nothing to complete: the pending suggestions are taken.
                send(-117);
            }
            return true;
        }
        if (key == UiHelper.renderer.selectKey || (!digit && action == Canvas.FIRE)) {
            this.lastKey = -1;
            // Ends any multi-tap and sends 1008 to the screen's listener.
            send(1008);
            return true;
        }
        if (!digit && (action == Canvas.UP || action == Canvas.DOWN)) {
            // UP and DOWN are left to the caller.
            return false;
        }
        // In mode 1, or with a full keyboard, digits fall through to the printable branch and go
        // through DeviceCharMapper.
        if (digit && this.inputMode != 1 && !Settings.fullKeyboard) {
            tap(key);
            return true;
        }
        if (key == '#' && !Settings.fullKeyboard) {
            insert(' ');
            return true;
        }
        // The toggle pairs 1 with 3: from mode 4 the first press gives 1 and the next gives 3.
        if (key == '*' && !Settings.fullKeyboard) {
            // Switches between digits and letters.
            this.inputMode = this.inputMode == 1 ? 3 : 1;
            this.lastKey = -1;
            return true;
        }
        if (key >= 32 && key < 127) {
            char c = DeviceCharMapper.convertChar(key, this.inputMode);
            // (char) -1 means the mapper has no character; the key is still consumed.
            if (c != (char) -1) {
                insert(c);
            }
            return true;
        }
        // Keys outside printable ASCII are not handled here.
        return false;
    }

    private void tap(int key) {
        // key is a digit here, so key - '0' indexes TAPS.
        String chars = TAPS[key - '0'];
        long now = System.currentTimeMillis();
        // Three quick presses of 2 give a, then b, then c; a fourth gives 2 and a fifth gives a
        // again.
        if (key == this.lastKey && now - this.lastTapTime < TAP_TIME && this.caret > 0) {
            // The same key again replaces the character just typed with the next on the key.
            this.tapIndex = (this.tapIndex + 1) % chars.length();
            // shape is applied at the replaced position, so a capital stays a capital as it
            // cycles.
            this.text.setCharAt(this.caret - 1, shape(chars.charAt(this.tapIndex), this.caret - 1));
            this.lastTapTime = now;
            changed();
        } else {
            this.tapIndex = 0;
            // lastKey is set after insert because insert clears it; if the length limit blocks the
            // insert, lastKey stays -1 and the next press cannot cycle a character it never typed.
            if (insert(chars.charAt(0))) {
                this.lastKey = key;
                this.lastTapTime = now;
            }
        }
        // After the window, a repaint swaps the underline for the caret and the timer is stopped
        // if nothing else is pending; each press schedules its own task.
        schedule(new TimerTask() {
            public void run() {
                notifyChanged();
                stopIfIdle();
            }
        }, TAP_TIME);
    }

    private boolean insert(char c) {
        // At the limit nothing is inserted and false goes back to tap.
        if (this.maxLength > 0 && this.text.length() >= this.maxLength) {
            return false;
        }
        this.text.insert(this.caret, shape(c, this.caret));
        this.caret++;
        // Typing any character closes a multi-tap; tap reopens it for its own insert.
        this.lastKey = -1;
        changed();
        return true;
    }

    /**
     * With capitalize set a letter at the start of the text, or of a word when multiWord is set,
     * is upper case.
     */
    private char shape(char c, int pos) {
        // With multiWord, a y typed after the space in new becomes Y; without it only position 0
        // is raised.
        if (this.capitalize && (pos == 0 || (this.multiWord && this.text.charAt(pos - 1) == ' '))) {
            return Character.toUpperCase(c);
        }
        return c;
    }

    private void changed() {
        this.modified = true;
        // A completion made for the old text no longer fits the new one.
        this.completion = "";
        notifyChanged();
        if (this.notifyDelay <= 0) {
            send(-100);
            return;
        }
        // The lock guards pendingNotify against the timer thread, which clears it.
        synchronized (this) {
            if (this.pendingNotify != null) {
                // Cancelling the earlier task debounces the events: with notifyDelay 500 and edits
                // at 0, 200 and 400 ms, one -100 goes out at about 900 ms.
                this.pendingNotify.cancel();
            }
            this.pendingNotify = new TimerTask() {
                public void run() {
                    send(-100);
                    synchronized (Releasable.this) {
                        // Cleared only if no newer task has replaced this one in the meantime, so
                        // a newer pending event is not lost.
                        if (Releasable.this.pendingNotify == this) {
                            Releasable.this.pendingNotify = null;
                        }
                    }
                    stopIfIdle();
                }
            };
            schedule(this.pendingNotify, this.notifyDelay);
        }
    }

    /**
     * The timer thread ends once no multi-tap or change event is pending.
     */
    private synchronized void stopIfIdle() {
        // Both conditions must hold: a tap still inside TAP_TIME keeps the timer alive for its
        // repaint task.
        if (this.pendingNotify == null && System.currentTimeMillis() - this.lastTapTime >= TAP_TIME) {
            release();
        }
    }

    private synchronized void schedule(TimerTask task, int delay) {
        // A cancelled Timer accepts no more tasks, so release drops it and a new one is made here
        // when needed.
        if (this.timer == null) {
            this.timer = new Timer();
        }
        this.timer.schedule(task, delay);
    }

    private void send(int command) {
        // Without a root screen or a listener, the command is dropped.
        GameScreen screen = getRootSurface();
        if (screen != null && screen.listener != null) {
            screen.listener.handleExtraCommand(screen, command);
        }
    }

    /**
     * A multi-line box wraps the text and shows its last lines, with the caret at the end.
     */
    private void paintLines(Graphics g, TextItem font, String value, boolean focused) {
        Vector lines = UiHelper.splitLines(value, font, this.width - 4);
        // Counts the lines that fit inside the 3 px padding: height 42 with font height 12 shows
        // 3.
        int shown = (this.height - 6) / font.height;
        // When there are more lines than fit, the first ones are skipped so the end of the text
        // stays visible.
        int first = Math.max(0, lines.size() - shown);
        int y = 3;
        String last = "";
        for (int i = first; i < lines.size(); i++) {
            last = (String) lines.elementAt(i);
            font.draw(g, 3, y, last, usable() ? 0 : 0x808080, 20);
            y += font.height;
        }
        if (focused) {
            // The caret is drawn after the last shown line, wherever caret actually is.
            int x = 3 + font.stringWidth(last);
            // With no lines, the caret sits at the top padding.
            int top = lines.size() == 0 ? 3 : y - font.height;
            g.setColor(0);
            g.drawLine(x, top, x, top + font.height);
        }
    }

    public final void paint(Graphics g) {
        TextItem font = UiHelper.getCachedFont(FONT);
        boolean focused = isFocused();
        boolean usable = usable();
        g.setColor(usable ? 0xFFFFFF : 0xE0E0E0);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(focused ? 0x0F4ECE : 0x808080);
        g.drawRect(0, 0, this.width - 1, this.height - 1);
        int y = (this.height - font.height) >> 1;
        String value = this.text.toString();
        // An empty, unfocused box shows the suggestion, or else the hint, in grey and nothing
        // more.
        if (value.length() == 0 && !focused) {
            String grey = this.suggestion.length() > 0 ? this.suggestion : this.hint;
            if (grey != null) {
                font.draw(g, 3, y, grey, 0x909090, 20);
            }
            return;
        }
        // When the box is focused and empty, the suggestion stays visible behind the caret.
        if (value.length() == 0 && this.suggestion.length() > 0) {
            font.draw(g, 3, y, this.suggestion, 0x909090, 20);
        }
        // Wrapping is used only when the box is tall enough for two lines plus padding.
        if (this.multiline && this.height >= 2 * font.height + 6) {
            paintLines(g, font, value, focused);
            return;
        }
        // The text is shifted left so the caret stays inside the box.
        int caretX = font.stringWidth(value.substring(0, this.caret));
        int room = this.width - 8;
        // With width 100, room is 92: caretX 120 at scrollX 0 makes scrollX 28, which draws the
        // text from x -25 and the caret at 95; moving back to caretX 10 sets scrollX to 10.
        if (caretX - this.scrollX > room) {
            this.scrollX = caretX - room;
        } else if (caretX < this.scrollX) {
            this.scrollX = caretX;
        }
        int x = 3 - this.scrollX;
        font.draw(g, x, y, value, usable ? 0 : 0x808080, 20);
        // The completion shows in grey only while the caret is at the end, where RIGHT would take
        // it.
        if (this.completion.length() > 0 && this.caret == value.length()) {
            font.draw(g, x + font.stringWidth(value), y, this.completion, 0x909090, 20);
        }
        if (focused) {
            // tapping uses the same TAP_TIME window that tap uses to cycle characters.
            boolean tapping = this.lastKey != -1 && System.currentTimeMillis() - this.lastTapTime < TAP_TIME;
            g.setColor(0);
            if (tapping && this.caret > 0) {
                // The character still open to multi-tap is underlined.
                int left = x + font.stringWidth(value.substring(0, this.caret - 1));
                g.drawLine(left, y + font.height, x + caretX, y + font.height);
            } else {
                // Otherwise the caret is a vertical bar one font line tall.
                g.drawLine(x + caretX, y, x + caretX, y + font.height);
            }
        }
    }
}
