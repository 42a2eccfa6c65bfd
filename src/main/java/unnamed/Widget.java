/*
 * Base class for UI elements: holds position, size and the visible, enabled and focusable flags.
 * It routes repaint, focus, root lookup and key-index lookup up through the parent FocusContainer.
 * A widget without a parent answers null, -1 or false, and nothing is repainted for it. Subclasses
 * supply paint and may override key and command handling, which return false here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int extra;
    public boolean visible = true;
    public boolean enabled = true;
    public boolean focusable = true;
    public FocusContainer parent;
    public int alignment = 4;

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public GameScreen getRootSurface() {
        if (this.parent == null) {
            return null;
        }
        return this.parent.getRootSurface();
    }

    /**
     * Only the new rectangle is passed to the parent for repainting.
     */
    public void setBounds(int posX, int posY, int width, int height) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        if (this.parent != null) {
            this.parent.repaintRegion(posX, posY, width, height);
        }
    }

    /**
     * Sets the same fields as setBounds but does not notify the parent.
     */
    public final void setBoundsNoNotify(int posX, int posY, int width, int height) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            notifyChanged();
        }
    }

    /**
     * Hiding asks the parent to repaint, because notifyChanged on this widget skips an invisible
     * one; showing repaints only this widget's area.
     */
    public final void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (this.parent != null && !this.visible) {
                this.parent.notifyChanged();
            } else {
                notifyChanged();
            }
        }
    }

    public void notifyChanged() {
        if (this.parent != null && this.visible) {
            this.parent.repaintRegion(this.posX, this.posY, this.width, this.height);
        }
    }

    /**
     * Only an active widget takes focus; the request then climbs the chain so each ancestor also
     * focuses the path down to this widget.
     */
    public final void requestFocus() {
        if (this.parent != null && isActive()) {
            this.parent.focusChild(this);
            if (!this.parent.isFocused()) {
                this.parent.requestFocus();
            }
        }
    }

    public void onShown() {
        notifyChanged();
    }

    public void onHidden() {
        notifyChanged();
    }

    public boolean isActive() {
        return this.focusable && this.visible && this.enabled;
    }

    /**
     * True only when every ancestor up the chain is focused and each one has the next widget down
     * as its focused child.
     */
    public boolean isFocused() {
        return this.parent != null && this.parent.isFocused() && this.parent.getFocusedChild() == this;
    }

    public boolean handleKey(int key) {
        return false;
    }

    public boolean handleCommand(int command) {
        return false;
    }

    public int findNextIndex(int index) {
        if (this.parent == null) {
            return -1;
        }
        return this.parent.findNextIndex(index);
    }

    public abstract void paint(Graphics graphics);
}
