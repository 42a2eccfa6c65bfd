/*
 * A pop-up panel framed by eight border images that shows and hides itself on its host screen and
 * swaps the host's soft-key labels while it is open. The constructor loads the corner and edge
 * images from the shared UiHelper config. activate and deactivate flip the visible flag, lock or
 * unlock input on the host, and then call notifyChanged. The pendingInit flag, set on every show
 * or hide, makes the next notifyChanged request a full repaint; after that, repaints cover only
 * the panel's own rectangle. Pressing a soft key bound to label id 36 closes the panel, and other
 * keys go to the container.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BorderedPanel extends FocusContainer
{
  
    /**
     * Label id for the right soft key while the panel is active; -1, the starting value, means no
     * label.
     */
    public int rightCommandId;
    /**
     * Label id for the left soft key while the panel is active; -1, the starting value, means no
     * label.
     */
    public int leftCommandId;
    public Command leftCommand;
    /**
     * Starts true and only setActive changes it; it decides whether the host shows this panel's
     * soft-key labels or none, and does not affect visibility.
     */
    public boolean active;
    /**
     * True after construction and after each activate or deactivate; notifyChanged reads it to
     * choose a full repaint and then clears it.
     */
    public boolean pendingInit;
    public Command rightCommand;
    public Command backCommand;
    public Image topLeftCorner;
    public Image topRightCorner;
    public Image bottomLeftCorner;
    public Image bottomRightCorner;
    public Image topEdge;
    public Image leftEdge;
    public Image bottomEdge;
    public Image rightEdge;
    /**
     * Larger side of the top-left corner image, taken as the corner size.
     */
    public int cornerSize;

    public BorderedPanel()
    {
        active = true;
        // createLeftCommand returns null only for -1, so this command built from label id 3 is
        // never null.
        backCommand = UiHelper.createLeftCommand(3);
        pendingInit = true;
        visible = false;
        leftCommandId = -1;
        rightCommandId = -1;
        topLeftCorner = ImageLoader.loadImage(UiHelper.config.borderTopLeft);

        topRightCorner = ImageLoader.loadImage(UiHelper.config.borderTopRight);
        bottomLeftCorner = ImageLoader.loadImage(UiHelper.config.borderBottomLeft);
        bottomRightCorner = ImageLoader.loadImage(UiHelper.config.borderBottomRight);
        topEdge = ImageLoader.loadImage(UiHelper.config.borderTop);
        leftEdge = ImageLoader.loadImage(UiHelper.config.borderLeft);
        bottomEdge = ImageLoader.loadImage(UiHelper.config.borderBottom);
        rightEdge = ImageLoader.loadImage(UiHelper.config.borderRight);
        cornerSize = Math.max(topLeftCorner.getWidth(), topLeftCorner.getHeight());
    }

    /**
     * Only records the id and builds the Command; the host's soft keys are not touched here, so a
     * new label shows on the next activate or setActive(true).
     */
    public final void setLeftCommandId(int id)
    {
        leftCommandId = id;
        leftCommand = UiHelper.createLeftCommand(id);
    }


    public final void setRightCommandId(int id)
    {
        rightCommandId = id;
        rightCommand = UiHelper.createRightCommand(id);
    }


    /**
     * Returns at once when the state is unchanged; otherwise an active panel installs its own two
     * label ids on the host and an inactive one clears both keys with -1.
     */
    public final void setActive(boolean isActive)
    {
        if(active == isActive)
            return;
        active = isActive;
        if(host != null)
            if(active)
                host.setSoftKeys(leftCommandId, rightCommandId);
            else
                host.setSoftKeys(-1, -1);
    }


    /**
     * Reports focus unconditionally, whichever child holds it.
     */
    public final boolean isFocused()
    {
        return true;
    }

    public void onLayout(int value)
    {
    }


    /**
     * Id 36 on either soft key acts as a close command and hides the panel. Every other key goes
     * to the container, and true is returned in every case, so the caller sees each key as
     * handled.
     */
    public boolean handleKey(int keyCode) 
    {
    	if(keyCode == UiHelper.renderer.leftSoftKey)
  		{
            if(leftCommandId == 36)
			{
               	deactivate();
               	return true;
			}
        }
       	if(keyCode == UiHelper.renderer.rightSoftKey)
       	{
            if(rightCommandId == 36)
            {
            	deactivate();
            	return true;
			}
		}
		super.handleKey(keyCode);
		return true;
	}


    /**
     * Like handleKey, reports every command as handled whatever the container did with it.
     */
    public final boolean handleCommand(int id)
    {
        super.handleCommand(id);
        return true;
    }


    /**
     * Does nothing if already hidden. Otherwise it unlocks host input, sets pendingInit so the
     * following repaint covers the whole host, and has the host restore its soft keys.
     */
    public void deactivate()
    {
        if(!visible)
            return;
        GameScreen screen;
        if((screen = getRootSurface()) != null)
            screen.inputLocked = false;
        pendingInit = true;
        visible = false;
        if(host != null)
            host.restoreSoftKeys();
        notifyChanged();
    }


    /**
     * Does nothing if already open. Otherwise it locks host input and closes the host's other
     * popups before showing, installs this panel's soft-key labels and requests a full repaint
     * through pendingInit.
     */
    public void activate()
    {
        if(visible)
            return;
        GameScreen screen;
        if((screen = getRootSurface()) != null)
        {
            screen.inputLocked = true;
            screen.closeActivePopups();
        }
        pendingInit = true;
        visible = true;
        if(host != null)
            host.setSoftKeys(leftCommandId, rightCommandId);
        notifyChanged();
    }


    public final void toggle()
    {
        if(visible)
            deactivate();
        else
            activate();
    }


    public final boolean isOpen()
    {
        return visible;
    }


    public final GameScreen getRootSurface()
    {
        return host;
    }


    /**
     * With no host nothing happens and pendingInit stays set. Directly after a show or hide, the
     * whole host is repainted once and the flag is cleared; later calls redraw only the rectangle
     * at posX, posY of size width by height.
     */
    public final void notifyChanged()
    {
        if(host != null)
        {
            if(pendingInit)
            {
                host.requestRepaint();
                pendingInit = false;
            } else
            {
                host.repaintRegion(posX, posY, width, height);
            }
        }
    }
    
 
    /**
     * Draws in panel-local coordinates from 0,0 to width,height. It fills the interior white from
     * one pixel above the bottom of the top corner to one pixel below the top of the bottom
     * corner, tiles the edge images under clip rectangles so partial tiles stop at the corners,
     * restores the caller's clip and finally draws the four corners on top.
     */
    public final void paintBorder(Graphics g) 
    {
			int cornerBorderClearedAreaVertical = 0;
			int topOffset = 0;
	        g.setColor(0xffffff);
	        g.fillRect(0, topOffset + topLeftCorner.getHeight() - 1, width, height - topLeftCorner.getHeight() - bottomLeftCorner.getHeight() + 2);
             
	        // The caller's clip is saved because the tiling loops overwrite it.
	        int tmpClipX = g.getClipX();
	        int tmpClipY = g.getClipY();
	        int tmpClipWidth = g.getClipWidth();
	        int tmpClipHeight = g.getClipHeight();
	       
	        // Gap between the corners, used as the clip length for the edge tiles; for example,
	        // width 100 with 8-pixel corners gives 84.
	        int fixedWidth = width - topLeftCorner.getWidth() - topRightCorner.getWidth();
	        int fixedHeight = height - topLeftCorner.getHeight() - bottomLeftCorner.getHeight();
	       
	        int x, y;
	       
	        //top,bottom
	        for (x = bottomLeftCorner.getWidth(); x < width - bottomLeftCorner.getWidth(); x += bottomEdge.getWidth()) 
	        {
				// Each pass draws one top and one bottom tile at the same x. With width 100,
				// 8-pixel corners and 20-pixel tiles, tiles start at x 8, 28, 48, 68 and 88, and
				// the clip cuts the last one at 92.
				g.setClip(topLeftCorner.getWidth(), topOffset + cornerBorderClearedAreaVertical, fixedWidth, topEdge.getHeight());
				g.drawImage(topEdge, x, topOffset, Graphics.TOP | Graphics.LEFT);
	            g.setClip(bottomLeftCorner.getWidth(), topOffset + height - bottomEdge.getHeight() + cornerBorderClearedAreaVertical, fixedWidth, bottomEdge.getHeight());
	            // Bottom tiles are anchored by their lower edge at height so they sit flush with
	            // the panel's bottom.
	            g.drawImage(bottomEdge, x, topOffset + height, Graphics.BOTTOM | Graphics.LEFT);
	        }
	       
	        //left,right
	        for (y = topRightCorner.getHeight(); y < height - bottomRightCorner.getHeight(); y += rightEdge.getHeight()) 
	        {
	        	// Vertical tiles step by the right edge image's height from below the top corner;
	        	// each clip band is one corner wide and fixedHeight tall.
	        	g.setClip(0, topOffset + topLeftCorner.getWidth(), topLeftCorner.getWidth(), fixedHeight);
	        	g.drawImage(leftEdge, 0, topOffset + y, Graphics.TOP | Graphics.LEFT);
				g.setClip(width - topRightCorner.getWidth(), topOffset + bottomLeftCorner.getWidth(), topRightCorner.getWidth(), fixedHeight);
				// Anchored on the right so the right edge ends exactly at width.
				g.drawImage(rightEdge, width, topOffset + y, Graphics.TOP | Graphics.RIGHT);
	        }

			// Restoring the clip first lets the corners draw unclipped over the ends of the edge
			// tiles.
			g.setClip(tmpClipX, tmpClipY, tmpClipWidth, tmpClipHeight);

	        //corners
	        //top
	        g.drawImage(topLeftCorner, 0, topOffset, Graphics.TOP | Graphics.LEFT);
	        g.drawImage(topRightCorner, width, topOffset, Graphics.TOP | Graphics.RIGHT);
	        //bottom 
	        g.drawImage(bottomLeftCorner, 0, topOffset + height, Graphics.BOTTOM | Graphics.LEFT);
	        g.drawImage(bottomRightCorner, width, topOffset + height, Graphics.BOTTOM | Graphics.RIGHT);
	   	}

}
