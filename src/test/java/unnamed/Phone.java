package unnamed;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Runs the program in MicroEmulator's Headless, in this JVM, against the server stand-in on a free
 * loopback port, and works its screens as a user would: keys, soft keys and typing.
 */
final class Phone {
    static int port;

    /** Starts the stand-in server and the MIDlet; the records live in memory, new each run. */
    static void start() throws Exception {
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        port = probe.getLocalPort();
        probe.close();
        Thread serverThread = new Thread(new Runnable() {
            public void run() {
                try {
                    server.StandInServer.main(new String[] {String.valueOf(port), "stubs/places.txt"});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        serverThread.setDaemon(true);
        serverThread.start();
        // the program's own server setting, the one it uses when none is saved
        UserStore.environmentServers[0] = "127.0.0.1:" + port;
        // the MIDlet's descriptor, as its jar's manifest gives it
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.TeleNavMidlet",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
    }

    /** Starts, accepts the terms, signs in with phone number and PIN, agrees to the warning, skips the tour. */
    static void startAtMainMenu() throws Exception {
        start();
        signIn();
    }

    /** Accepts the terms and signs in with a number and PIN, up to the driving warning. */
    static void toWarning() throws Exception {
        waitFor("Terms of Use");
        right();
        waitFor("Login");
        // Typing before the field has focus would lose the keys.
        waitUntil(fieldFocused);
        type("4085551212");
        rightUntil("pin");
        waitUntil(fieldFocused);
        type("1234");
        rightUntil("Warning");
    }

    /**
     * The right soft key, then the screen so titled. Now and then (about one sign-in in a few
     * hundred, cause unknown) the next screen never comes; the key is then sent once more.
     */
    static void rightUntil(String titlePart) throws InterruptedException {
        // The title is taken before the key, so the resend happens only if the screen never moved.
        String before = title();
        right();
        // 100 tenths is 10 s. The key is sent again only if the title is unchanged, so a screen
        // that moved elsewhere is not pressed twice.
        if (!comes(titled(titlePart), 100) && title().equals(before)) {
            System.err.println("no '" + titlePart + "' after 10 s on " + before + ": the right soft key again");
            right();
        }
        // After that comes the usual wait of up to 20 s.
        waitFor(titlePart);
    }

    static void signIn() throws Exception {
        toWarning();
        right();
        waitUntil(dialogShown);
        key(-2);
        select();
        waitUntil(mainMenu);
    }

    static final Check dialogShown = new Check() {
        public boolean ok() {
            return screen().dialog != null && screen().dialog.visible;
        }
    };

    /** The form's field has the focus (from onShow): keys typed before are lost. */
    static final Check fieldFocused = new Check() {
        public boolean ok() {
            return screen() instanceof AlertForm && ((AlertForm) screen()).focusedIndex() >= 0;
        }
    };

    static final Check mainMenu = new Check() {
        public boolean ok() {
            return screen() instanceof AlertForm && ((AlertForm) screen()).getSelectedItem() != null
                    && "Drive To".equals(((AlertForm) screen()).getSelectedItem().getText());
        }
    };

    interface Check {
        boolean ok();
    }

    static void waitUntil(Check check) throws InterruptedException {
        // 200 tenths is about 20 s, plus the time spent in the checks.
        if (!comes(check, 200)) {
            throw new AssertionError("timed out on screen " + title());
        }
    }

    /** Whether the check holds within the given tenths of a second. */
    static boolean comes(Check check, int tenths) throws InterruptedException {
        // The check runs before each sleep, so one that already holds returns at once. With 0
        // tenths it is never run and the result is false.
        for (int i = 0; i < tenths; i++) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static Check titled(final String titlePart) {
        return new Check() {
            public boolean ok() {
                // A substring match, so any title that contains the part counts.
                return title().indexOf(titlePart) >= 0;
            }
        };
    }

    static void waitFor(String titlePart) throws InterruptedException {
        waitUntil(titled(titlePart));
    }

    /** Waits for a message box over the screen whose text holds the given part. */
    static void waitForMessage(final String part) throws InterruptedException {
        waitUntil(new Check() {
            public boolean ok() {
                GameScreen g = screen();
                if (g == null || !(g.dialog instanceof FormDialog) || !g.dialog.visible) {
                    return false;
                }
                try {
                    // Reads a private field by name, so renaming it in FormDialog breaks this
                    // check.
                    java.lang.reflect.Field content = FormDialog.class.getDeclaredField("content");
                    content.setAccessible(true);
                    return ((String) content.get(g.dialog)).indexOf(part) >= 0;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static Displayable current() {
        return DisplayManager.current();
    }

    static GameScreen screen() {
        Displayable d = current();
        // Null for any other displayable. key, hold and command use the result without checking
        // it.
        return d instanceof GameScreen ? (GameScreen) d : null;
    }

    static String title() {
        GameScreen g = screen();
        // An empty string rather than null, so callers can call indexOf and equals on it.
        return g != null && g.titleLabel != null && g.titleLabel.text != null ? g.titleLabel.text : "";
    }

    /** Runs the events as the phone runs its key presses: on the display's event thread, in turn with its paints. */
    static void onEventThread(final Runnable events) throws InterruptedException {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The latch is counted down in finally, so an event that throws still releases the wait.
        DisplayManager.getDelegate().display.callSerially(new Runnable() {
            public void run() {
                try {
                    events.run();
                } finally {
                    done.countDown();
                }
            }
        });
        // After 20 s the test fails, but the event can still run later.
        if (!done.await(20, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("the event was not taken on screen " + title());
        }
    }

    /** The screen on top of the stack is the one on the display: keys sent before reach a screen not yet shown. */
    static final Check shown = new Check() {
        public boolean ok() {
            return !DisplayManager.isBusy();
        }
    };

    static void key(final int code) throws InterruptedException {
        // Waits until the display is not busy, so the key reaches the screen that is shown.
        waitUntil(shown);
        final GameScreen g = screen();
        onEventThread(new Runnable() {
            public void run() {
                g.keyPressed(code);
                g.keyReleased(code);
            }
        });
        // The 100 ms pause after each key gives the screen time to react before the next step.
        Thread.sleep(100);
    }

    /** Holds a key down for a while, as TALK is held to speak. */
    static void hold(final int code, long millis) throws InterruptedException {
        // Unlike key(), this does not wait for the display to settle first.
        final GameScreen g = screen();
        onEventThread(new Runnable() {
            public void run() {
                g.keyPressed(code);
            }
        });
        Thread.sleep(millis);
        onEventThread(new Runnable() {
            public void run() {
                g.keyReleased(code);
            }
        });
    }

    static void type(String text) throws InterruptedException {
        for (int i = 0; i < text.length(); i++) {
            // Each char is sent as its own key code.
            key(text.charAt(i));
        }
    }

    /** The right soft key, as the phone sends it. */
    static void right() throws InterruptedException {
        softKeyCommand(true);
    }

    /**
     * The soft key as the phone sends it: the screen's command on that key (on the right the first
     * list command where those are up), or the bare key where it has none.
     */
    static void softKeyCommand(final boolean right) throws InterruptedException {
        waitUntil(shown);
        final GameScreen g = screen();
        final javax.microedition.lcdui.Command c = !right ? g.leftCommand
                : g.menuCommands.size() > 0 ? (javax.microedition.lcdui.Command) g.menuCommands.elementAt(0) : g.rightCommand;
        // A command the screen does not hold in its commands is not sent. The bare soft key is
        // pressed instead.
        if (c == null || !g.commands.contains(c)) {
            key(right ? UiHelper.renderer.rightSoftKey : UiHelper.renderer.leftSoftKey);
            return;
        }
        onEventThread(new Runnable() {
            public void run() {
                g.commandAction(c, g);
            }
        });
        Thread.sleep(100);
    }

    static void left() throws InterruptedException {
        softKeyCommand(false);
    }

    static void select() throws InterruptedException {
        key(UiHelper.renderer.selectKey);
    }

    /** From now on the phone keeps the URLs the program hands it (calls, web pages) and opens none. */
    static java.util.List<String> recordPlatformRequests() {
        final org.microemu.MicroEmulator real = org.microemu.MIDletBridge.getMicroEmulator();
        final java.util.List<String> urls = new java.util.Vector<String>();
        // Stays in place for the rest of the run, since the real emulator is never set back.
        org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                Phone.class.getClassLoader(), new Class[] {org.microemu.MicroEmulator.class}, (proxy, method, args) -> {
                    // Only platformRequest is intercepted: the URL is kept and false is returned,
                    // and nothing is opened.
                    if (method.getName().equals("platformRequest")) {
                        urls.add((String) args[0]);
                        return Boolean.FALSE;
                    }
                    // Every other call goes to the real emulator.
                    return method.invoke(real, args);
                }));
        return urls;
    }

    /** The rows of the shown form, one a line. */
    static String rows() {
        StringBuffer rows = new StringBuffer();
        // With no form shown, or a form with no rows, the result is empty.
        for (int i = 0; screen() instanceof AlertForm && i < ((AlertForm) screen()).getItemCount(); i++) {
            ImageItem row = ((AlertForm) screen()).getItem(i);
            rows.append(row.getText() != null ? row.getText() : "").append(row.text != null ? " " + row.text : "");
            rows.append(row.subtitle != null ? " " + row.subtitle : "").append('\n');
        }
        return rows.toString();
    }

    /** Moves the focus down to the row of that text and chooses it. */
    static void choose(String text) throws InterruptedException {
        // At most 20 presses. If the text never comes up, the row focused at that point is chosen
        // anyway.
        for (int i = 0; i < 20 && !text.equals(((AlertForm) screen()).getSelectedItem().getText()); i++) {
            key(-2);
        }
        select();
    }

    /** A command of the shown screen, as its controller gets it from a row, key or soft key. */
    static void command(final int id) throws InterruptedException {
        final GameScreen g = screen();
        onEventThread(new Runnable() {
            public void run() {
                // The id goes straight to the controller on the event thread, with no key and no
                // check that the screen offers it.
                g.listener.handleExtraCommand(g, id);
            }
        });
        Thread.sleep(100);
    }
}
