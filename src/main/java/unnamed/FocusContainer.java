/*
 * Lays out child widgets in a vertical, scrollable container and tracks which child holds focus.
 * Children sit in a Vector, and focusIndex is either -1 or the index of one active child. Key and
 * command events go to the focused child first. Keys it leaves unhandled can move focus up or down
 * through the children. Repaint requests climb the parent chain, shifted by each level's scrollY,
 * until they reach the root. The root has no parent and hands the request to its host GameScreen,
 * which also supplies game-action mapping and the focus state at the top.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FocusContainer extends Widget {
	public Vector children = new Vector();
	/**
	 * Stays -1 while no child is focused. focusFirst, focusLast, setFocusIndex and
	 * removeAllChildren are the only methods shown that change it.
	 */
	public int focusIndex = -1;
	/**
	 * Set only on the root container. Nested containers reach the host through getRootSurface.
	 */
	public GameScreen host;
	public int backColor;
	/**
	 * Vertical offset of the content. Children are painted shifted up by this amount.
	 */
	public int scrollY;

	public FocusContainer() {
		this.backColor = UiHelper.renderer.defaultColor;
	}

	/**
	 * Adds posY minus scrollY at each level up the chain. The root with a host contributes its own
	 * posY, and a root without a host contributes 0.
	 */
	public final int getContentHeight() {
		if(super.parent != null){
			return this.posY - this.scrollY + super.parent.getContentHeight();
		} else {
			return this.host != null ? this.posY : 0;
		}
	}

	/**
	 * Gives focus to a new child only when nothing is focused yet and that child is active. The
	 * first active child added therefore becomes the default.
	 */
	private void updateFocusFor(Widget widget){
		if(this.focusIndex == -1){
			if(widget.isActive()){
				widget.requestFocus();
			}
		}
	}

	public final void addChild(Widget widget) {
		this.children.addElement(widget);
		widget.parent = this;
		this.updateFocusFor(widget);
	}

	public final Widget getChild(int idx){
		if(idx < this.children.size() && idx >= 0){
			return (Widget)this.children.elementAt(idx);
		}
		return null;
	}

	public final int getChildCount(){
		return this.children.size();
	}

	/**
	 * A ScrollingLabel is matched before Releasable, so it only has its scrolling stopped. Running
	 * this under the children lock keeps other synchronized users of the Vector out during the
	 * cleanup.
	 */
	public final void removeAllChildren(){
		synchronized(this.children){
			Vector removed = this.children;
			for(int i = 0; i < removed.size(); i++){
				Object obj = removed.elementAt(i);
				if(obj instanceof ScrollingLabel){
					((ScrollingLabel)obj).stopScroll();
				} else if(obj instanceof Releasable){
					((Releasable)obj).release();
				}
			}
			removed.removeAllElements();
		}
		// Resets focus, because the old index would point past the now-empty list.
		this.focusIndex = -1;
	}

	public boolean handleCommand(int action) {
		if(this.focusIndex >= 0){
			Widget focused;
			if((focused = this.getChild(this.focusIndex)).handleCommand(action)){
				return true;
			}
		}
		return false;
	}

	/**
	 * The focused child gets the first chance at the key. Unhandled keys become game actions 1 and
	 * 6, which match MIDP Canvas.UP and Canvas.DOWN. Keys with ASCII codes 48 to 57, the digits
	 * '0' to '9', never move focus.
	 */
	public boolean handleKey(int key) {
		if(this.focusIndex >= 0){
			Widget focused;
			if((focused = this.getChild(this.focusIndex)).handleKey(key)){
				return true;
			}
		}
		int gameAction = this.findNextIndex(key);
		boolean isDigit = key >= 48 && key <= 57;
		if(gameAction == 1 && !isDigit){
			if(this.focusPrevious()){
				this.notifyChanged();
				return true;
			}
		} else if(gameAction == 6 && !isDigit){
			if(this.focusNext()){
				this.notifyChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * True only if every ancestor is focused and has this container as its focused child. At the
	 * root, having a host is enough.
	 */
	public boolean isFocused() {
		if(super.parent != null){
			return super.parent.isFocused() && super.parent.getFocusedChild() == this;
		} else {
			return this.host != null;
		}
	}

	public GameScreen getRootSurface() {
		return super.parent != null ? super.parent.getRootSurface() : this.host;
	}

	/**
	 * Only the root maps keys. With no host it returns the key unchanged. With a host, only
	 * negative key codes go through Canvas.getGameAction. Positive codes, and any exception from
	 * the mapping, give -1.
	 */
	public final int findNextIndex(int key) {
		if(super.parent != null){
			return super.parent.findNextIndex(key);
		}

		int gameAction = -1;
		if(this.host == null){
			return key;
		} else if(key < 0){
			try {
				gameAction = ((Canvas)this.host).getGameAction(key);
			} catch (Exception e){
				gameAction = -1;
			}
		}

		return gameAction;
	}

	/**
	 * Translating by -scrollY lets children paint at content coordinates. The background is filled
	 * at y = scrollY, the top of the visible area, and only when backColor differs from the
	 * renderer default.
	 */
	public void paint(Graphics g) {
		g.translate(0, -this.scrollY);
		if(this.backColor != UiHelper.renderer.defaultColor){
			g.setColor(this.backColor);
			g.fillRect(0, this.scrollY, this.width, this.height);
		}

		this.paintChildren(g);
		g.translate(0, this.scrollY);
	}

	/**
	 * Asks for a repaint of this container's own bounds, which are in its parent's coordinates. At
	 * the root this happens only when the host Displayable is shown.
	 */
	public void notifyChanged() {
		if(!this.visible){
			return;
		}

		if(super.parent != null){
			super.parent.repaintRegion(this.posX, this.posY, this.width, this.height);
		} else if(this.host != null && ((Displayable)this.host).isShown()) {
			(this.host).repaintRegion(this.posX, this.posY, this.width, this.height);
		}
	}

	/**
	 * y arrives in content coordinates and becomes visible coordinates by subtracting scrollY. The
	 * rectangle is then clipped to this container and offset by its position. Example: scrollY 40,
	 * y 30, h 30 gives vy -10, which is clamped to vy 0 and h 20.
	 */
	public final synchronized void repaintRegion(int x, int y, int w, int h) {
		if (!this.visible) {
			return;
		}

		int vy = y - this.scrollY;
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (vy < 0) {
			h += vy;
			vy = 0;
		}
		if (x + w > this.width) {
			w = this.width - x;
		}
		if (vy + h > this.height) {
			h = this.height - vy;
		}

		if (super.parent != null) {
			super.parent.repaintRegion(this.posX + x, this.posY + vy, w, h);
		} else if (this.host != null) {
			this.host.repaintRegion(this.posX + x, this.posY + vy, w, h);
		}
	}

	/**
	 * Skips invisible children and any child whose bounds miss the saved clip. Each painted child
	 * gets a clip of its own bounds, its origin as the translation, and black colour, stroke style
	 * 0 (Graphics.SOLID) and the default font. Exceptions are swallowed so one failing child does
	 * not stop the others.
	 */
	public final void paintChildren(Graphics g) {
		int size;
		if((size = this.children.size()) > 0){
			int ox = g.getClipX();
			int oy = g.getClipY();
			int ow = g.getClipWidth();
			int oh = g.getClipHeight();
			int rx = ox + ow;
			int ry = oy + oh;
			int toX = g.getTranslateX();
			int toY = g.getTranslateY();

			for(int i = 0; i < size; i++){
				Widget widget;
				if((widget = this.getChild(i)) != null){
					int x = widget.posX;
					int y = widget.posY;
					int w = widget.width;
					int h = widget.height;
					if(widget.visible && x < rx && x + w > ox && y < ry && y + h > oy){
						g.clipRect(x, y, w, h);
						g.translate(x, y);
						g.setColor(0);
						g.setStrokeStyle(0);
						g.setFont(Font.getDefaultFont());

						try {
							widget.paint(g);
						} catch (Exception e){
							;
						}

						// Restores the translation before the clip, because setClip is read in the
						// current translated coordinates.
						g.translate(toX - g.getTranslateX(), toY - g.getTranslateY());
						g.setClip(ox, oy, ow, oh);
					}
				}
			}
		}
	}

	public final Widget getFocusedChild(){
		return this.focusIndex < 0 ? null : this.getChild(this.focusIndex);
	}

	/**
	 * Without focus, focuses the first active child. Otherwise it passes onShown to the focused
	 * child.
	 */
	public void onShown() {
		if(this.focusIndex == -1){
			this.focusFirst();
		} else {
			this.getChild(this.focusIndex).onShown();
		}
		this.notifyChanged();
	}

	public final void focusFirst() {
		for(int i = 0; i < this.children.size(); i++){
			if(this.getChild(i).isActive()){
				this.setFocusIndex(i);
				return;
			}
		}
	}

	public final void focusLast() {
		for(int i = this.children.size() - 1; i >= 0; i--){
			if(this.getChild(i).isActive()){
				this.setFocusIndex(i);
				return;
			}
		}
	}

	public final synchronized void setFocusIndex(int txIdx) {
		int count = this.children.size();
		if (txIdx < 0 || txIdx >= count) {
			return;
		}

		// Out-of-range indexes, including -1 from focusChild on a non-child, are ignored.
		// Re-selecting the current index does nothing, except index 0, which still re-runs the
		// onHidden and onShown calls.
		if (txIdx != this.focusIndex || txIdx == 0) {
			Widget widget;
			if (this.focusIndex >= 0 && this.getChild(this.focusIndex) != null) {
				this.getChild(this.focusIndex).onHidden();
			}
			if ((widget = this.getChild(txIdx)).isActive()) {
				this.focusIndex = txIdx;
				widget.onShown();
			}
		}
	}

	public final synchronized void focusChild(Widget widget){
		this.setFocusIndex(this.children.indexOf(widget));
	}

	public final boolean focusPrevious(){
		int idx;
		if((idx = this.findPreviousFocusable()) != -1){
			this.setFocusIndex(idx);
			return true;
		}
		return false;
	}

	/**
	 * Scans backward from the child before the focused one, without wrapping. A focusIndex of 0 or
	 * -1 yields -1.
	 */
	public final int findPreviousFocusable(){
		if(this.focusIndex >= 1){
			for(int i = this.focusIndex - 1; i >= 0; i--){
				if(this.getChild(i).isActive()){
					return i;
				}
			}
		}

		return -1;
	}

	public final boolean focusNext() {
		int idx;
		if((idx = this.findNextFocusable()) != -1){
			this.setFocusIndex(idx);
			return true;
		}
		return false;
	}

	/**
	 * Scans forward from focusIndex + 1, without wrapping. With focusIndex -1 the scan starts at
	 * child 0.
	 */
	public final int findNextFocusable() {
		int size = this.children.size();
		if(this.focusIndex < size - 1){
			for(int i = this.focusIndex + 1; i < size; i++){
				if(this.getChild(i).isActive()){
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * A container with no active child counts as inactive even when it is itself focusable,
	 * visible and enabled, so an empty container never takes focus.
	 */
	public boolean isActive() {
		if(this.focusable && this.visible && this.enabled){
			int total = this.getChildCount();
			for(int i = 0; i < total; i++){
				if(this.getChild(i).isActive()){
					return true;
				}
			}
		}
		return false;
	}
}
