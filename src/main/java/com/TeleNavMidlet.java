package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.App;
import unnamed.ErrorLogger;
import unnamed.Logger;
import unnamed.Manager2;
import unnamed.ScreenStack;

public class TeleNavMidlet extends MIDlet {
	  public void startApp()
	  throws MIDletStateChangeException
	  {
		  // The logger is installed before the try block so the catch below can always report
		  // through it.
		  Logger.Log = new ErrorLogger();
	    try
	    {
	      // An existing delegate is kept, so a restart after pause does not replace the screen
	      // stack.
	      if (Manager2.getDelegate() == null) {
	        Manager2.setDelegate(new ScreenStack());
	      }
	      Manager2.setDisplay(Display.getDisplay(this));
	      Display.getDisplay(this);
	      App.getInstance().start(this);
	    }
	    catch (Throwable throwable)
	    {
	      // Any startup failure is logged and swallowed, so the MIDlet never signals a state
	      // change failure.
	      Logger.Log.log(throwable);
	    }
	  }

	  public void pauseApp()
	  {
	    App.getInstance();
	    App.pause();
	  }

	  public void destroyApp(boolean unconditional)
	  {
	    App.getInstance();
	  }
	}
