package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The application's error log. While AppController.memoryChecked is false the error is a warning
 * the user must answer: GO sets the flag back and returns to the previous screen, EXIT ends the
 * MIDlet.
 */
public final class ErrorLogger implements CommandListener {
    private Command goCommand = new Command("GO", Command.OK, 1);
    private Command exitCommand = new Command("EXIT", Command.EXIT, 2);
    private Displayable previous;
    private Form warning;

    public final void log(Throwable error) {
        // Once the warning has been answered, errors are only printed.
        if (AppController.memoryChecked) {
            error.printStackTrace();
            return;
        }
        Display display = Display.getDisplay(AppContext.getInstance().midlet);
        // A second error while the warning shows keeps the screen from before it, so GO never
        // returns to a warning.
        if (display.getCurrent() != warning) {
            previous = display.getCurrent();
        }
        Form form = new Form("Warning");
        warning = form;
        // getMessage may be null; toString then gives at least the class name.
        form.append(error.getMessage() != null ? error.getMessage() : error.toString());
        form.addCommand(goCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            AppContext.getInstance().midlet.notifyDestroyed();
            return;
        }
        // previous is null when nothing was on the display.
        if (previous != null) {
            Display.getDisplay(AppContext.getInstance().midlet).setCurrent(previous);
        }
        // From here on errors are printed, never shown.
        AppController.memoryChecked = true;
    }
}
