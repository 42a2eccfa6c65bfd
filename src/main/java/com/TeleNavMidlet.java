/*
 * Entry point: it installs the error logger, makes sure DisplayManager has a screen delegate and
 * the display, then hands control to AppContext. Pausing forwards to AppContext.pause.
 */
package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppContext;
import unnamed.DisplayManager;
import unnamed.ErrorLogger;
import unnamed.ErrorReporter;
import unnamed.ScreenStack;

public class TeleNavMidlet extends MIDlet {
	  public void startApp()
	  throws MIDletStateChangeException
	  {
		  // Set before the try so the catch below can always log through it.
		  ErrorReporter.Log = new ErrorLogger();
	    try
	    {
	      // startApp can run again after pauseApp, so an existing delegate is kept.
	      if (DisplayManager.getDelegate() == null) {
	        DisplayManager.setDelegate(new ScreenStack());
	      }
	      DisplayManager.setDisplay(Display.getDisplay(this));
	      Display.getDisplay(this);
	      AppContext.getInstance().start(this);
	    }
	    catch (Throwable throwable)
	    {
	      ErrorReporter.Log.log(throwable);
	    }
	  }

	  public void pauseApp()
	  {
	    AppContext.getInstance();
	    AppContext.pause();
	  }

	  public void destroyApp(boolean unconditional)
	  {
	    AppContext.getInstance();
	  }
	}
