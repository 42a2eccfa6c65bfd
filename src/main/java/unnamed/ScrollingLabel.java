/*
 * Draws a widget that shows text on one line or wrapped over several, optionally followed by a
 * second text part in another font, or shows a still image or one frame of a horizontal image
 * strip. The constructors and setText call updateSize, which measures text with the cached fonts
 * and, when wrapping, splits it into lines. paint picks colours from the focus state of the widget
 * and its parent and places the text according to alignment2. When single-line text is at least as
 * wide as the widget, or there is a second part, startScroll starts a thread running run, which
 * slides scrollOffset back and forth and asks for repaints; stopScroll clears the flag and wakes
 * that thread through scrollLock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingLabel extends Widget implements Runnable {
    // 0 = text, 1 = image, 3 = horizontal strip of animation frames
    private byte mode;
    /**
     * Drawn in modes 1 and 3; in mode 3 it holds all frames side by side, each this.width pixels
     * wide.
     */
    public Image image;
    /**
     * A value of -1 in bgColor, selectedBgColor or textColorOverride means no fill or no override.
     * alignment2 selects placement in paint: 0 left, 1 right, 2 centred both ways, 3 left and
     * vertically centred.
     */
    public int
            defaultFontId,
            bgColor, highlightColor, selectedBgColor, selectedTextColor, textColorOverride,
            alignment2;

    /**
     * textWidth and textHeight are written by paint on the non-scrolling single-line path.
     * secondFontId is used only when hasSecondPart is set.
     */
    private int fontId, textColor, textWidth, textHeight, secondFontId;

    public String text;

    /**
     * multiLine is set by updateSize when wrapping yields more than one line, and it blocks
     * scrolling. hasSecondPart is set only by the two-part constructor.
     */
    public boolean multiLine, underlined, hasSecondPart;

    /**
     * When wrapping is true, width stays fixed and height grows with the line count; otherwise
     * width is taken from the text.
     */
    private boolean wrapping,

    scrolling, animating;

    /**
     * scrollOffset is the x shift in pixels applied to the text while scrolling (negative moves it
     * left), scrollDirection is -1 or 1, and frame is the strip index drawn in mode 3.
     */
    private int lineSpacing, scrollDelay, scrollOffset, scrollDirection, frameDelay, frame;

    /**
     * Filled by updateSize only when wrapping; paint reads it when multiLine is set.
     */
    private Vector lines;

    private String secondText;

    /**
     * Monitors for the timed waits in run, so that stopScroll can end a scroll pause early with
     * notify.
     */
    private Object scrollLock, frameLock;

    /**
     * The current scroll thread; run keeps looping only while it is still this thread, so an older
     * thread exits once a newer one replaces it.
     */
    private Thread thread;

    /**
     * Sets only the mode; fontId, text and size keep their defaults until the caller sets them.
     */
    public ScrollingLabel(final byte mode) {
        this.mode = 0;
        this.defaultFontId = UiHelper.renderer.defaultFontId;
        this.bgColor = -1;
        this.highlightColor = 0;
        this.selectedBgColor = 255;
        this.selectedTextColor = 16777215;
        this.textColor = 8421504;
        this.textColorOverride = -1;
        this.wrapping = false;
        this.lineSpacing = UiHelper.renderer.lineSpacing;
        this.scrollDelay = 200;
        this.scrollDirection = -1;
        this.hasSecondPart = false;
        this.underlined = false;
        this.scrollLock = new Object();
        this.frameLock = new Object();
        this.thread = null;
        // Assigned last so that it replaces the 0 set at the top.
        this.mode = mode;
    }

    /**
     * Single-line, non-focusable text in the default font, sized to fit the text.
     */
    public ScrollingLabel(final String s) {
        this.mode = 0;
        this.defaultFontId = UiHelper.renderer.defaultFontId;
        this.bgColor = -1;
        this.highlightColor = 0;
        this.selectedBgColor = 255;
        this.selectedTextColor = 16777215;
        this.textColor = 8421504;
        this.textColorOverride = -1;
        this.wrapping = false;
        this.lineSpacing = UiHelper.renderer.lineSpacing;
        this.scrollDelay = 200;
        this.scrollDirection = -1;
        this.hasSecondPart = false;
        this.underlined = false;
        this.scrollLock = new Object();
        this.frameLock = new Object();
        this.thread = null;
        this.focusable = false;
        this.fontId = this.defaultFontId;
        this.setText(s, false);
    }

    /**
     * Wraps the text to the fixed width n using the default font; height comes from the line
     * count.
     */
    public ScrollingLabel(final String s, final int n) {
        this.mode = 0;
        this.defaultFontId = UiHelper.renderer.defaultFontId;
        this.bgColor = -1;
        this.highlightColor = 0;
        this.selectedBgColor = 255;
        this.selectedTextColor = 16777215;
        this.textColor = 8421504;
        this.textColorOverride = -1;
        this.wrapping = false;
        this.lineSpacing = UiHelper.renderer.lineSpacing;
        this.scrollDelay = 200;
        this.scrollDirection = -1;
        this.hasSecondPart = false;
        this.underlined = false;
        this.scrollLock = new Object();
        this.frameLock = new Object();
        this.thread = null;
        this.focusable = false;
        this.fontId = this.defaultFontId;
        this.wrapping = true;
        this.width = n;
        this.setText(s, false);
    }

    /**
     * Here n is the font id and width is the wrap width.
     */
    public ScrollingLabel(final String s, final int n, final int width) {
        this.mode = 0;
        this.defaultFontId = UiHelper.renderer.defaultFontId;
        this.bgColor = -1;
        this.highlightColor = 0;
        this.selectedBgColor = 255;
        this.selectedTextColor = 16777215;
        this.textColor = 8421504;
        this.textColorOverride = -1;
        this.wrapping = false;
        this.lineSpacing = UiHelper.renderer.lineSpacing;
        this.scrollDelay = 200;
        this.scrollDirection = -1;
        this.hasSecondPart = false;
        this.underlined = false;
        this.scrollLock = new Object();
        this.frameLock = new Object();
        this.thread = null;
        this.wrapping = true;
        this.focusable = false;
        this.fontId = n;
        this.width = width;
        this.setText(s, false);
    }

    /**
     * Two texts on one line in two fonts. The width is the sum of both string widths and the
     * height is the taller font, e.g. 12 and 14 give 14. updateSize is never called, so this size
     * stays unless setText or setAlignment recomputes it.
     */
    public ScrollingLabel(final String text, final int fontId, final String secondText, final int secondFontId) {
        this.mode = 0;
        this.defaultFontId = UiHelper.renderer.defaultFontId;
        this.bgColor = -1;
        this.highlightColor = 0;
        this.selectedBgColor = 255;
        this.selectedTextColor = 16777215;
        this.textColor = 8421504;
        this.textColorOverride = -1;
        this.wrapping = false;
        this.lineSpacing = UiHelper.renderer.lineSpacing;
        this.scrollDelay = 200;
        this.scrollDirection = -1;
        this.hasSecondPart = false;
        this.underlined = false;
        this.scrollLock = new Object();
        this.frameLock = new Object();
        this.thread = null;
        this.focusable = false;
        this.fontId = fontId;
        this.text = text;
        this.secondFontId = secondFontId;
        this.secondText = secondText;
        this.hasSecondPart = true;
        this.scrollOffset = 0;
        this.scrollDirection = -1;
        this.width = UiHelper.getCachedFont(fontId).stringWidth(text) + UiHelper.getCachedFont(secondFontId).stringWidth(secondText);
        this.height = Math.max(UiHelper.getCachedFont(fontId).height, UiHelper.getCachedFont(secondFontId).height);
        this.wrapping = false;
    }

    /**
     * The flag b decides whether the label can take focus.
     */
    public ScrollingLabel(final String s, final boolean b) {
        this.mode = 0;
        this.defaultFontId = UiHelper.renderer.defaultFontId;
        this.bgColor = -1;
        this.highlightColor = 0;
        this.selectedBgColor = 255;
        this.selectedTextColor = 16777215;
        this.textColor = 8421504;
        this.textColorOverride = -1;
        this.wrapping = false;
        this.lineSpacing = UiHelper.renderer.lineSpacing;
        this.scrollDelay = 200;
        this.scrollDirection = -1;
        this.hasSecondPart = false;
        this.underlined = false;
        this.scrollLock = new Object();
        this.frameLock = new Object();
        this.thread = null;
        this.focusable = b;
        this.fontId = this.defaultFontId;
        this.setText(s, false);
    }

    /**
     * Image mode; setImage takes the widget size from the image.
     */
    public ScrollingLabel(final Image image) {
        this.mode = 0;
        this.defaultFontId = UiHelper.renderer.defaultFontId;
        this.bgColor = -1;
        this.highlightColor = 0;
        this.selectedBgColor = 255;
        this.selectedTextColor = 16777215;
        this.textColor = 8421504;
        this.textColorOverride = -1;
        this.wrapping = false;
        this.lineSpacing = UiHelper.renderer.lineSpacing;
        this.scrollDelay = 200;
        this.scrollDirection = -1;
        this.hasSecondPart = false;
        this.underlined = false;
        this.scrollLock = new Object();
        this.frameLock = new Object();
        this.thread = null;
        this.mode = 1;
        this.setImage(image);
    }

    public final void setImage(final Image image) {
        this.setImage(image, true);
    }

    /**
     * Always makes the widget non-focusable. A null image, or resize set to false, keeps the
     * current width and height.
     */
    public final void setImage(final Image image, final boolean resize) {
        this.image = image;
        this.focusable = false;
        if (image != null && resize) {
            this.height = image.getHeight();
            this.width = image.getWidth();
        }
    }

    /**
     * An n inside the range of renderer fonts is also used as the font id and the size is
     * recomputed before the base class stores it; any other n only reaches the base class.
     */
    public final void setAlignment(final int n) {
        if (n >= 0 && n < UiHelper.renderer.fonts.length) {
            this.fontId = n;
            this.updateSize();
        }
        super.setAlignment(n);
    }

    /**
     * Resets the scroll position so new text starts at x 0. Passing true skips updateSize, so the
     * size and wrapped lines stay stale until updateSize is called.
     */
    public final void setText(final String text, final boolean b) {
        this.scrollOffset = 0;
        this.scrollDirection = -1;
        this.text = text;
        if (!b) {
            this.updateSize();
        }
    }

    public final void updateSize() {
        if (this.wrapping) {
            // Example: font height 12, lineSpacing 2 and three wrapped lines give height 12 * 3 +
            // 2 * 2 = 40.
            this.lines = UiHelper.wrapTextWithFont(this.text, this.fontId, this.width);
            final int size;
            if ((size = this.lines.size()) <= 1) {
                this.height = UiHelper.getCachedFont(this.fontId).height;
                this.multiLine = false;
            } else {
                this.height = UiHelper.getCachedFont(this.fontId).height * size + this.lineSpacing * (this.lines.size() - 1);
                this.multiLine = true;
            }
        } else {
            // Width follows the text, so a non-wrapping label is always exactly as wide as its
            // string.
            this.width = UiHelper.getCachedFont(this.fontId).stringWidth(this.text);
            this.height = UiHelper.getCachedFont(this.fontId).height;
        }
    }

    public final void paint(final Graphics graphics) {
        if (this.mode == 1 && this.image != null) {
            if (this.alignment2 == 2) {
                if (this.bgColor != -1) {
                    graphics.setColor(this.bgColor);
                    graphics.fillRect(0, 0, this.width, this.height);
                }
                // Anchor 3 is HCENTER | VCENTER, so the image is centred on the widget's midpoint.
                graphics.drawImage(this.image, this.width >> 1, this.height >> 1, 3);
            } else {
                graphics.drawImage(this.image, 0, 0, 20);
            }
        }
        if (this.mode == 0) {
            if (this.text == null) {
                return;
            }
            final TextItem font = UiHelper.getCachedFont(this.fontId);
            final ImageItem parent;
            final int n;
            // When the parent has focus, a focused label uses the selected colours and an
            // unfocused one may use textColorOverride. When the parent lacks focus, the override
            // is ignored.
            if (this.parent.isFocused()) {
                if (this.isFocused()) {
                    if (this.selectedBgColor != -1) {
                        graphics.setColor(this.selectedBgColor);
                        graphics.fillRect(0, 0, this.width, this.height);
                    }
                    n = this.selectedTextColor;
                } else {
                    if (this.bgColor != -1) {
                        graphics.setColor(this.bgColor);
                        graphics.fillRect(0, 0, this.width, this.height);
                    }
                    if (this.textColorOverride != -1) {
                        n = this.textColorOverride;
                    } else if (this.enabled) {
                        n = this.highlightColor;
                    } else {
                        n = this.textColor;
                    }
                }
            } else {
                if (this.bgColor != -1) {
                    graphics.setColor(this.bgColor);
                    graphics.fillRect(0, 0, this.width, this.height);
                }
                if (this.enabled) {
                    n = this.highlightColor;
                } else {
                    n = this.textColor;
                }
            }
            // Gives the shared cached font an icon to draw, taken from an ImageItem parent when
            // both of its icons exist, or from the configured image for font 9, and passes the
            // label position as the icon offset.
            if (this.parent instanceof ImageItem) {
                if ((parent = (ImageItem) this.parent).icon != null && parent.focusedIcon != null) {
                    font.style = TextItem.STYLE_ITALIC;
                    if (this.isFocused() || this.parent.isFocused()) {
                        font.icon = parent.focusedIcon;
                    } else {
                        font.icon = parent.icon;
                    }
                    font.offsetX = this.posX;
                    font.offsetY = this.posY;
                }
            } else if (this.fontId == 9) {
                font.style = TextItem.STYLE_ITALIC;
                font.icon = ImageLoader.loadImage(UiHelper.config.fontIconKey);
                font.offsetX = this.posX;
                font.offsetY = this.posY;
            }
            if (this.multiLine) {
                final int height;
                final int n2 = (height = UiHelper.getCachedFont(this.fontId).height) * this.lines.size();
                final int lineSpacing = this.lineSpacing;
                final int lineSpacing2 = this.lineSpacing;
                String s = null;
                for (int n3 = 0; n3 < this.lines.size(); ++n3) {
                    s = (String) this.lines.elementAt(n3);
                    if (this.alignment2 == 2) {
                        // The vertical term centres the block: after updateSize, height already
                        // equals n2 plus the spacing, so the offset is 0 unless height was changed
                        // later. Anchor 17 is TOP | HCENTER.
                        font.draw(graphics, this.width >> 1, height * n3 + lineSpacing * n3 + (this.height - n2 - lineSpacing * (this.lines.size() - 1) >> 1), s, n, 17);
                    } else {
                        font.draw(graphics, 0, (height + this.lineSpacing) * n3, s, n, 20);
                    }
                    if (height * n3 + lineSpacing * n3 + (this.height - n2 - lineSpacing2 * (this.lines.size() - 1) >> 1) > this.height) {
                        return;
                    }
                }
            } else {
                // Draws at scrollOffset and returns, so a scrolling label never gets the
                // underline.
                if (this.scrolling) {
                    if (this.hasSecondPart) {
                        final TextItem font2;
                        (font2 = UiHelper.getCachedFont(this.fontId)).draw(
                                graphics, this.scrollOffset, (this.height - font2.height) / 2, this.text, n, 20);
                        final TextItem font3;
                        (font3 = UiHelper.getCachedFont(this.secondFontId)).draw(graphics,
                                this.scrollOffset + font2.stringWidth(this.text), (this.height - font3.height) / 2, this.secondText, n, 20);
                        return;
                    }
                    font.draw(graphics, this.scrollOffset, (this.height - font.height) / 2, this.text, n, 20);
                    return;
                } else {
                    final int height2;
                    this.textHeight = (height2 = font.height);
                    this.textWidth = font.stringWidth(this.text);
                    if (this.alignment2 == 0) {
                        // The second part starts where the first ends, and each part is centred
                        // vertically by its own font height.
                        if (this.hasSecondPart) {
                            final TextItem font4;
                            (font4 = UiHelper.getCachedFont(this.fontId)).draw(
                                    graphics, 0, (this.height - font4.height) / 2, this.text, n, 20);
                            final int stringWidth2 = font4.stringWidth(this.text);
                            final TextItem font5;
                            (font5 = UiHelper.getCachedFont(this.secondFontId)).draw(
                                    graphics, stringWidth2, (this.height - font5.height) / 2, this.secondText, n, 20);
                        } else {
                            font.draw(graphics, 0, 0, this.text, n, 20);
                        }
                    } else if (this.alignment2 == 1) {
                        // Right aligned at the top; if the text is wider than the widget, x is
                        // negative and the start is clipped.
                        font.draw(graphics, this.width - this.textWidth, 0, this.text, n, 20);
                    } else if (this.alignment2 == 2) {
                        font.draw(graphics, (this.width - this.textWidth) / 2, (this.height - height2) / 2, this.text, n, 20);
                    } else if (this.alignment2 == 3) {
                        font.draw(graphics, 0, (this.height - height2) / 2, this.text, n, 20);
                    }
                }
                // Reached only on the non-scrolling single-line path; the line uses the current
                // colour n.
                if (this.underlined) {
                    graphics.drawLine(0, this.height - 1, this.width, this.height - 1);
                    return;
                }
            }
        } else if (this.mode == 3 && this.image != null) {
            // Copies the frame-th slice of width pixels from the strip with no transform to the
            // widget's top-left; e.g. frame 2 and width 32 read source x 64.
            graphics.drawRegion(this.image, this.frame * this.width, 0, this.width, this.image.getHeight(), 0, 0, 0, 20);
        }
    }

    /**
     * Does nothing for wrapped multi-line text, for single-part text narrower than the widget, or
     * while already scrolling. Otherwise it sets the flag before starting a new thread, so the
     * loop condition in run holds.
     */
    public final synchronized void startScroll() {
        if (this.multiLine) {
            return;
        }
        if (!this.hasSecondPart && UiHelper.getCachedFont(this.fontId).stringWidth(this.text) < this.width) {
            return;
        }
        if (this.scrolling) {
            return;
        }
        this.scrolling = true;
        (this.thread = new Thread(this)).start();
    }

    /**
     * notify wakes run from its current wait so it sees the cleared flag at once instead of after
     * up to four scrollDelay periods. The offset reset puts the text back at its start position.
     */
    public final synchronized void stopScroll() {
        if (!this.scrolling) {
            return;
        }
        this.scrolling = false;
        if (this.thread != null) {
            synchronized (this.scrollLock) {
                this.scrollLock.notify();
            }
            this.scrollOffset = 0;
        }
    }

    /**
     * Each tick waits scrollDelay ms (200 by default), stops for good if the root surface has
     * repainting disabled, skips the step while input is locked, and otherwise moves the text 2
     * pixels.
     */
    public final void run() {
        this.scrollOffset = 0;
        this.scrollDirection = -1;
        try {
            while (this.scrolling && this.thread == Thread.currentThread()) {
                synchronized (this.scrollLock) {
                    this.scrollLock.wait(this.scrollDelay);
                }
                GameScreen gameScreen;
                if ((gameScreen = this.getRootSurface()) != null && !gameScreen.repaintEnabled) {
                    this.scrolling = false;
                    break;
                }
                if (!this.scrolling || this.thread != Thread.currentThread()) {
                    break;
                }
                if ((gameScreen = this.getRootSurface()) != null && gameScreen.inputLocked) {
                    continue;
                }
                int n = UiHelper.getCachedFont(this.fontId).stringWidth(this.text);
                if (this.hasSecondPart) {
                    n += UiHelper.getCachedFont(this.secondFontId).stringWidth(this.secondText);
                }
                // Bounce rule: e.g. total width 150 and widget 100 give a limit of -50. The offset
                // falls 0, -2, ... -50, then pauses 4 * scrollDelay and rises to 2, where the
                // second test reverses it again after another pause.
                if (this.scrollOffset <= -(n - this.width)) {
                    this.scrollDirection = 1;
                    synchronized (this.scrollLock) {
                        this.scrollLock.wait(4 * this.scrollDelay);
                    }
                } else if (this.scrollOffset > 0) {
                    this.scrollDirection = -1;
                    synchronized (this.scrollLock) {
                        this.scrollLock.wait(4 * this.scrollDelay);
                    }
                }
                this.scrollOffset += 2 * this.scrollDirection;
                if (this.scrolling) {
                    // A visible child repaints through its parent; otherwise it notifies itself.
                    if (this.parent != null && this.visible) {
                        this.parent.notifyChanged();
                    } else {
                        this.notifyChanged();
                    }
                }
            }
            // Entered only after scrolling ends. It advances frame every frameDelay ms and wraps
            // it at image width divided by widget width, e.g. a 96-pixel strip with width 32
            // cycles through frames 0, 1, 2.
            while (this.animating && this.image != null) {
                this.notifyChanged();
                synchronized (this.frameLock) {
                    this.frameLock.wait(this.frameDelay);
                }
                ++this.frame;
                if (this.frame >= this.image.getWidth() / this.width) {
                    this.frame = 0;
                }
            }
        } catch (Throwable t) {
            // Any failure, including an interrupted wait, ends the thread and is passed to the
            // error log.
            ErrorReporter.Log.log(t);
        }
    }

    /**
     * A width of 0 empties the text. Wider text is cut by trying prefixes from the full length
     * down to empty, each followed by "...", and keeping the first that fits. If even "..." alone
     * is too wide, the text stays unchanged. The size is not recomputed here.
     */
    public final void truncateText() {
        final TextItem font;
        final int stringWidth = (font = UiHelper.getCachedFont(this.fontId)).stringWidth(this.text);
        if (this.width == 0) {
            this.text = "";
        } else if (stringWidth > this.width) {
            String string = null;
            int stringWidth2 = 0;
            for (int n = this.text.length(); n >= 0; --n) {
                if ((stringWidth2 = font.stringWidth(string = new StringBuffer().append(this.text.substring(0, n)).append("...").toString())) <= this.width) {
                    this.text = string;
                    return;
                }
            }
        }
    }
}
