/*
 * Each static method forwards to one ScreenStack held in a static field, so setDelegate must run
 * before any other call; until then every forwarder dereferences null. Screens are pushed and read
 * from the top, and ScreenState objects get enter and exit indices recorded, looked up and dropped
 * through register, markReturn, attach, indexOf and endIndexOf.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Static gateway to the one ScreenStack that the MIDlet installs.
 */
public final class DisplayManager {
    /**
     * Shared by every caller; setDelegate replaces it for all of them.
     */
    private static ScreenStack delegate;

    public static ScreenStack getDelegate() {
        return delegate;
    }

    public static void setDelegate(ScreenStack stack) {
        delegate = stack;
    }

    public static void setDisplay(Display display) {
        // Writes the stack's display field directly, so it needs the delegate set first.
        delegate.display = display;
    }

    public static Displayable current() {
        return delegate.top();
    }

    public static void push(Displayable screen) {
        delegate.push(screen);
    }

    public static int getStackDepth() {
        return delegate.size();
    }

    public static int indexOf(ScreenState state) {
        return delegate.enterIndexOf(state);
    }

    public static int endIndexOf(ScreenState state) {
        return delegate.exitIndexOf(state);
    }

    public static void register(ScreenState state) {
        delegate.recordEnter(state);
    }

    public static void markReturn(ScreenState state) {
        delegate.recordExit(state);
    }

    /**
     * Forwards to the stack's forget for this state.
     */
    public static void attach(ScreenState state) {
        delegate.forget(state);
    }

    public static void removeRange(int from, int to) {
        delegate.removeRange(from, to);
    }

    /**
     * Forwards to updateDisplay on the stack.
     */
    public static void compact() {
        delegate.updateDisplay();
    }

    // true while the top of the stack is not yet the screen on the display
    public static boolean isBusy() {
        return delegate.hasPendingChange();
    }

    public static void clear() {
        delegate.clearAll();
    }

    public static void dispose() {
        delegate.clearIndices();
    }
}
