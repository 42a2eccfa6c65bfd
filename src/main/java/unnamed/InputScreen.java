/*
 * Shows a drop-down list of text lines under an input field and lets the keys browse it. setLines
 * empties the list and adds one label per string, placing it under the field or above it when it
 * would reach the body panel's bottom. After MAX_LINES lines it stops growing and adds a scroll
 * bar. handleKey moves the highlight and copies the focused line into the field, and the select
 * key commits it. onShown saves the field text so that onHidden can put it back when nothing was
 * committed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InputScreen extends FocusContainer {
    /**
     * Lines shown before the list stops growing: with 5, adding the fifth line sets scrollPending
     * and adding the sixth creates the scroll bar.
     */
    public static int MAX_LINES = 5;

    /**
     * Running y position while lines are laid out, and afterwards the full content height that
     * scroll-bar positions are scaled by; resetLines sets it back to 2.
     */
    private int yOffset;
    /**
     * Set when the line that fills the visible box is added, so the next line creates the scroll
     * bar only after height has stopped growing.
     */
    private boolean scrollPending;

    public ScrollBar scrollBar;
    public Releasable inputField;
    public String currentText;
    /**
     * True once the select key has committed a line since the list was shown; onHidden then keeps
     * the field text instead of restoring currentText.
     */
    private boolean handledKey;
    public int savedFocus;

    /**
     * When set, the clear key and moving up past the first line close the list, and hiding puts
     * back the text saved on show.
     */
    public boolean wrapping;
    private int labelAlignment;

    /**
     * Written by setLines: false when the list was moved above its field, true when it fits below.
     */
    public boolean autoScroll;
    /**
     * Lets a line wider than the list widen it to the left while the right edge stays put: width
     * 100 with a 120-pixel label moves posX left by 24 and makes width 124.
     */
    public boolean allowGrow;
    /** Shows new lines at once; otherwise they wait until the list is opened. */
    public boolean autoShow;

    /**
     * Body-panel scroll offset last taken off posY, so resetLines shifts the list only when the
     * panel has scrolled since then.
     */
    private int lastScrollY;
    public int defaultColor;

    public InputScreen() {
        yOffset = 2;
        wrapping = false;
        scrollBar = null;
        scrollPending = false;

        labelAlignment = 15;

        autoScroll = true;
        allowGrow = false;
        lastScrollY = 0;
        defaultColor = -1;
    }

    public final boolean isFocused() {
        return super.focusable;
    }

    /**
     * Acts only while the list is visible and focusable and returns false otherwise. Select
     * commits a line, clear may close the list, and navigation actions 1 and 6 move back and
     * forward. Any other key is consumed.
     */
    public final boolean handleKey(int keyCode) {
        if (visible && focusable) {
            if (keyCode == UiHelper.renderer.selectKey && focusIndex != -1) {
                // Set before onHidden runs below, so onHidden does not overwrite the chosen text
                // with the text saved on show.
                handledKey = true;

                ScrollingLabel label =
                        (ScrollingLabel) getFocusedChild();
                if (label != null) {
                    String selectedText = label.text;
                    if (inputField != null) {
                        inputField.setText(selectedText);
                        onHidden();
                        scrollY = 0;

                        inputField.modified = false;
                        inputField
                                .setValue(true, false, inputField.getText());
                        if (host.listener != null) {
                            host.listener.handleExtraCommand(host, -101);
                        }
                    }
                }

                return true;
            }

            if (keyCode == UiHelper.renderer.clearKey) {
                if (inputField != null && wrapping) {
                    onHidden();
                    focusable = false;
                    scrollY = 0;
                    notifyChanged();
                }
                return true;
            }

            boolean digit = false;
            // Digits never move the highlight, even when findNextIndex maps them to action 1 or 6;
            // they fall through to return true.
            if (keyCode >= '0' && keyCode <= '9') {
                digit = true;
            }

            int keyAction = findNextIndex(keyCode);
            if (keyAction == 1 && !digit) {
                ScrollingLabel currentLabel = (ScrollingLabel) getFocusedChild();
                // The first line has nothing before it, so its scrolling is not stopped here.
                if (currentLabel != null && focusIndex != 0) {
                    currentLabel.stopScroll();
                }

                if (focusPrevious()) {
                    currentLabel = (ScrollingLabel) getFocusedChild();
                    currentLabel.startScroll();

                    // Scroll up so the newly focused line's top sits at the top of the box.
                    if (currentLabel.posY < this.scrollY) {
                        this.scrollY = currentLabel.posY;
                        if (scrollBar != null) {
                            // The thumb offset is scrollY scaled from the content height to the
                            // track, which is the bar height less twice its width: bar 100 by 10,
                            // scrollY 20 and content 160 give (100 - 20) * 20 / 160 = 10.
                            scrollBar.thumbOffset = (this.scrollBar.height - (this.scrollBar.width << 1))
                                    * this.scrollY / this.yOffset;
                        }
                    }

                    if (currentLabel != null && inputField != null) {
                        inputField.setText(currentLabel.text);
                    }

                    notifyChanged();
                } else if (wrapping) {
                    onHidden();
                    focusable = false;
                    notifyChanged();
                }

                return true;
            }

            if (keyAction == 6 && !digit) {
                ScrollingLabel currentLabel = (ScrollingLabel) getFocusedChild();
                if (currentLabel != null && focusIndex != super.children.size() - 1) {
                    currentLabel.stopScroll();
                }

                if (focusNext()) {
                    currentLabel = (ScrollingLabel) getFocusedChild();
                    currentLabel.startScroll();
                    // Scroll down just far enough that the focused line's bottom meets the box's
                    // bottom edge.
                    if (currentLabel.posY + currentLabel.height > height + scrollY) {
                        scrollY = currentLabel.posY + currentLabel.height - height;
                        if (scrollBar != null) {
                            scrollBar.thumbOffset = (scrollBar.height - (scrollBar.width << 1))
                                    * scrollY / yOffset + 1;
                        }
                    }

                    if (currentLabel != null && inputField != null) {
                        inputField.setText(currentLabel.text);
                    }

                    notifyChanged();
                }

                // Moving down counts as handled only when the list has lines.
                return super.children.size() != 0;
            } else {
                return true;
            }

        } else {
            return false;
        }
    }

    public final boolean handleCommand(int commandId) {
        return true;
    }

    /**
     * Clips to the box and translates so that the lines and the scroll bar paint in local
     * coordinates on white, then outlines the box and undoes the translation.
     */
    public final void paint(Graphics g) {
        g.clipRect(posX, posY, width, height);
        g.translate(posX, posY);

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);

        super.paint(g);

        if (scrollBar != null) {
            scrollBar.paint(g);
        }

        UiHelper.drawColoredRect(g, 0, 0, 0, width, height);
        g.translate(-posX, -posY);
    }

    public final void notifyChanged() {
        if (host != null) {
            ((Canvas) host).repaint();
        }
    }

    /**
     * Empties the list and its layout state before setLines refills it, first taking off posY any
     * body-panel scroll that has happened since the last shift.
     */
    private void resetLines() {
        int bodyScroll = host.bodyPanel.scrollY;
        if (lastScrollY != bodyScroll) {
            posY -= bodyScroll;
            lastScrollY = bodyScroll;
        }

        yOffset = 2;
        height = 0;
        scrollY = 0;
        scrollBar = null;
        scrollPending = false;
        super.children.removeAllElements();
    }

    /**
     * Each label is placed one pixel above the running yOffset, which then grows by the label
     * height plus one: two 10-pixel lines sit at y 1 and 11 and leave yOffset at 22. Until the box
     * is full, height follows the content. After that height stays fixed and the thumb length
     * becomes track * height / content + 1, e.g. 80 * 55 / 110 + 1 = 41.
     */
    private void appendLine(String line) {
        yOffset--;
        ScrollingLabel label = new ScrollingLabel(line, true);
        label.setAlignment(labelAlignment);
        label.selectedBgColor = 0;
        label.selectedTextColor = defaultColor;

        if (label.width > width && allowGrow) {
            posX = posX - (label.width - width) - 4;
            width = label.width + 4;
        }

        int childCount = getChildCount();
        label.setBounds(3, yOffset, width - 2, label.height + 2);
        if (childCount > MAX_LINES - 1) {
            if (scrollPending) {
                createScrollBar();
            }

            label.setBounds(1, yOffset, width - scrollBar.width - 2,
                    label.height + 2);
            yOffset += label.height;
            scrollBar.contentHeight = (scrollBar.height - (scrollBar.width << 1))
                    * height / yOffset + 1;
        } else {
            if (childCount == MAX_LINES - 1) {
                scrollPending = true;
            }

            yOffset += label.height;
            height = yOffset;
        }

        yOffset++;
        addChild(label);
        // No line is highlighted after each added line.
        focusIndex = -1;
        if (inputField != null && inputField.expandable) {
            inputField.modified = true;
        }
    }

    /**
     * Rebuilds the list from a vector of strings and hides it when the vector is null or empty. It
     * is synchronized so that two refills do not interleave.
     */
    public final synchronized void setLines(Vector lines) {
        resetLines();
        if (inputField != null && inputField.parent != null) {
            // The list starts just under its field.
            posY = inputField.parent.getContentHeight() + inputField.posY + ((Widget) inputField).height;
        }
        if (lines == null || lines.size() == 0) {
            visible = false;
            notifyChanged();
            return;
        }

        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            appendLine(line);
        }

        // Flip the list above its field when its bottom would come within 4 pixels of the body
        // panel's bottom: with the panel ending at 300, a bottom at 297 flips and one at 296 does
        // not.
        if (inputField != null && host != null) {
            int bottom = posY + height;
            int parentBottom = host.bodyPanel.posY +
                    ((Widget) host.bodyPanel).height;

            if (bottom - parentBottom > -4) {
                posY = posY - height - ((Widget) inputField).height;
                autoScroll = false;
            } else {
                autoScroll = true;
            }
        }

        // A list that is already visible stays visible; a hidden one appears only when autoShow is
        // set.
        visible = autoShow || visible;
        notifyChanged();
    }

    /**
     * Moves the highlight down by count lines, stopping at the last one.
     */
    public final void scroll(int count) {
        int target = Math.min(getChildCount() - 1, Math.max(0, focusIndex) + count);
        if (target < 0) {
            return;
        }
        setFocusIndex(target);
        ScrollingLabel label = (ScrollingLabel) getFocusedChild();
        if (label != null) {
            if (label.posY + label.height > height + scrollY) {
                scrollY = label.posY + label.height - height;
            }
            if (inputField != null) {
                inputField.setText(label.text);
            }
        }
        notifyChanged();
    }

    private void createScrollBar() {
        // The bar is width >> 5 wide, 8 for a 256-pixel list. It runs down the right edge with one
        // pixel spare at each end, and existing lines are narrowed so they stay clear of it.
        scrollBar = new ScrollBar(null, width >> 5);
        scrollBar.setBounds(width - scrollBar.width - 1, 1, scrollBar.width,
                height - 2);
        scrollBar.thumbOffset = 0;

        for (int i = 0; i < getChildCount(); i++) {
            ScrollingLabel label = (ScrollingLabel) super.children.elementAt(i);
            label.width = width - scrollBar.width - 2;
        }

        scrollPending = false;
    }

    /**
     * Saves the field text for onHidden, then starts the focused line scrolling and copies it into
     * the field.
     */
    public final void onShown() {
        super.onShown();
        handledKey = false;
        if (inputField != null) {
            currentText = inputField.getText();
        } else {
            currentText = "";
        }

        ScrollingLabel currentLabel = (ScrollingLabel) getFocusedChild();
        currentLabel.startScroll();
        if (currentLabel != null && inputField != null) {
            inputField.setText(currentLabel.text);
        }
    }

    /**
     * Saves the focus in savedFocus and clears it, puts back the text saved on show when nothing
     * was committed in wrapping mode, and resets lastScrollY so the next resetLines compares
     * against zero.
     */
    public final void onHidden() {
        ScrollingLabel currentLabel = (ScrollingLabel) getFocusedChild();
        if (currentLabel != null) {
            currentLabel.stopScroll();
        }

        savedFocus = focusIndex;
        focusIndex = -1;

        if (!handledKey && inputField != null && wrapping) {
            inputField.setText(currentText);
        }

        focusable = false;
        currentText = null;
        lastScrollY = 0;
    }
}
