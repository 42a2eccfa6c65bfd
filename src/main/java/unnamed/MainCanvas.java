/*
 * A full-screen map screen. The constructor places the shared MapCanvas singleton inside the body
 * panel at the body's size and copies that size into Screen and Origin. Key presses and soft-key
 * commands become events for the listener or go to the base screen. Painting draws the base screen
 * and then its popups, and logs any error instead of letting it escape.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends GameScreen 
{

	public int screenHeight = 100;
	public int screenWidth = 100;

    public MainCanvas() 
    {
        super(true, false);
        drawBackground = false;
        MapCanvas mapCanvas = MapCanvas.getInstance();
        mapCanvas.setMode((byte) 1, MapCanvas.styleId);
        screenWidth = bodyPanel.width;
        screenHeight = bodyPanel.height;
        mapCanvas.setBounds(0, 0, screenWidth, screenHeight);
        Screen.width = mapCanvas.width;
        Screen.height = mapCanvas.height;
        // Screen.width was just set to the canvas width, so this offset is 0.
        Origin.x = (mapCanvas.width - Screen.width) >> 1;
        bodyPanel.addChild(mapCanvas);
    }

	public final void paint(Graphics g) 
	{
		try 
		{
			super.paint(g);
			g.setColor(UiHelper.renderer.defaultColor);
			super.paintPopups(g);
		}
		catch(Throwable th) 
		{
			ErrorReporter.Log.log(th);
		}
	}

    public final void onShow() 
    {
		super.onShow();
        if(listener != null) 
        {
        	// Event 38 is sent to the listener on each show, after the base class has handled it.
        	listener.handleExtraCommand(this, 38);
        }
    }
	
	public final void keyPressed(int keyCode) 
	{
		// Key '1' and the select key become listener events 6618 and -116. Both soft keys are
		// dropped on this path, while commandAction passes soft-key commands to the base screen.
		if(keyCode == '1')
		{
        	listener.handleExtraCommand(this, 6618);
		}
       	else if(keyCode == UiHelper.renderer.leftSoftKey || keyCode == UiHelper.renderer.rightSoftKey) 
       	{
			// Soft keys are ignored here
        } 
        else if(keyCode == UiHelper.renderer.selectKey) 
        {
        	listener.handleExtraCommand(this, -116);
        } 
        else
        {
        	super.keyPressed(keyCode);
        }
    }

    public final void addListCommands() 
    {
        MapCanvas mapCanvas = MapCanvas.getInstance();
        // Reattaches the canvas only when another screen hosts it, resetting its bounds and the
        // map loader's screen size to this screen's stored size.
        if(mapCanvas.getRootSurface() != this) 
        {
            ((Widget) mapCanvas).parent = bodyPanel;
            mapCanvas.setBounds(0, 0, screenWidth, screenHeight);      	
            NavMapLoader.setScreenSize(0, 0, screenWidth, screenHeight);
        }
    }

	public final void commandAction(Command cmd, Displayable d) 
	{
		if(cmd == super.leftCommand) 
		{
			super.keyPressed(UiHelper.renderer.leftSoftKey);
		}
		else if(cmd == super.rightCommand)
		{
			super.keyPressed(UiHelper.renderer.rightSoftKey);
		}
		else
		{
			super.commandAction(cmd, d);
		}
	}

	public final void removeListCommands()
	{
		super.showAlertOfType(0);
	}
}
