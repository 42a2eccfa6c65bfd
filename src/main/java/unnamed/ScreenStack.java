/*
 * Tracks a stack of Displayables for a Display. updateDisplay shows the top one and calls
 * GameScreen hooks for screens that are hidden, shown or have left the stack. Two tables map
 * ScreenState keys to stack positions recorded on entry and exit, and removeRange keeps them in
 * step with removed entries. push and pop do not change what is shown, so updateDisplay must
 * follow them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// manages a stack of screens with navigation indices and lifecycle hooks.
public final class ScreenStack {
    
    public Stack screens = new Stack();
    public Display display;
    public Displayable current = null;
    /**
     * Guards only the two index tables. The screen stack itself is not synchronized on it.
     */
    public Object lock = new Object();
    public Hashtable enterIndices = new Hashtable();
    public Hashtable exitIndices = new Hashtable();
    
    /**
     * Does nothing for an empty stack or when the top is already current. Otherwise the old screen
     * gets onHide, and onPause too if it is no longer in the stack, then the new top gets onShow.
     */
    public final void updateDisplay() {
        if(size() == 0) return;
        Displayable next = top();
        if(next == current) return;
        Displayable prev = current;
        if(next != null) {
            current = next;
            display.setCurrent(next);
        }
        if(next != prev) {
            if(prev != null && (prev instanceof GameScreen)) {
                ((GameScreen)prev).onHide();
            }
            if(prev != null && (prev instanceof GameScreen) && !screens.contains(prev)) {
                ((GameScreen)prev).onPause();
            }
            if(next != null && (next instanceof GameScreen)) {
                ((GameScreen)next).onShow();
            }
        }
    }
    
    public final void push(Displayable scr) {
        screens.push(scr);
    }
    
    /**
     * A GameScreen popped while not shown is paused here. The shown one is paused by updateDisplay
     * once it is off the stack. Popping an empty stack throws EmptyStackException from Stack.pop.
     */
    public final Displayable pop() {
        Displayable top = top();
        if(top != current && top != null && (top instanceof GameScreen)) {
            ((GameScreen)top).onPause();
        }
        return (Displayable)screens.pop();
    }
    
    public final Displayable top() {
        if(size() > 0) {
            return (Displayable)screens.peek();
        }
        return null;
    }
    
    public final int size() {
        return screens.size();
    }
    
    /**
     * True when the stack top is not what the Display reports as current. False for an empty
     * stack.
     */
    public final boolean hasPendingChange() {
        if(screens.size() == 0) return false;
        if(screens.peek() != display.getCurrent()) {
            return true;
        }
        return false;
    }
    
    /**
     * Removes stack entries from..to inclusive, pausing game screens other than the shown one
     * (updateDisplay handles that one); an out-of-range or reversed
     * range does nothing.
     */
    public final void removeRange(int from, int to) {
        if(to < from || from < 0 || to >= screens.size()) {
            return;
        }
        // Removes from the high end down, so the lower indices still point at the right entries.
        for(int i = to; i >= from; i--) {
            Displayable d = (Displayable)screens.elementAt(i);
            screens.removeElementAt(i);
            if(d != current && d != null && (d instanceof GameScreen)) {
                ((GameScreen)d).onPause();
            }
        }
        // After removing, e.g., entries 2 to 4 (three entries), a recorded index 6 becomes 3,
        // indices 2 to 4 are dropped, and lower ones stay.
        shiftIndices(enterIndices, from, to);
        shiftIndices(exitIndices, from, to);
    }
    
    private void shiftIndices(Hashtable indices, int from, int to) {
        synchronized(lock) {
            Enumeration e = indices.keys();
            while(e.hasMoreElements()) {
                ScreenState st = (ScreenState)e.nextElement();
                Integer idx = (Integer)indices.get(st);
                if(idx.intValue() > to) {
                    indices.put(st, new Integer(idx.intValue() - (to - from + 1)));
                } else if(idx.intValue() >= from) {
                    indices.remove(st);
                }
            }
        }
    }
    
    /**
     * Records the current size, which is the index the next pushed screen will take.
     */
    public final void recordEnter(ScreenState st) {
        synchronized(lock) {
            enterIndices.put(st, new Integer(screens.size()));
        }
    }
    
    /**
     * Records size minus one, the index of the current top.
     */
    public final void recordExit(ScreenState st) {
        synchronized(lock) {
            exitIndices.put(st, new Integer(screens.size() - 1));
        }
    }
    
    /**
     * Returns -1 when nothing is recorded for the state.
     */
    public final int enterIndexOf(ScreenState st) {
        synchronized(lock) {
            Integer idx = (Integer)enterIndices.get(st);
            return (idx == null) ? -1 : idx.intValue();
        }
    }
    
    public final int exitIndexOf(ScreenState st) {
        synchronized(lock) {
            Integer idx = (Integer)exitIndices.get(st);
            return (idx == null) ? -1 : idx.intValue();
        }
    }
    
    public final void forget(ScreenState st) {
        synchronized(lock) {
            enterIndices.remove(st);
            exitIndices.remove(st);
        }
    }
    
    public final void clearIndices() {
        synchronized(lock) {
            enterIndices.clear();
            exitIndices.clear();
        }
    }
    
    /**
     * Pops one at a time, so each GameScreen other than the current one gets onPause.
     */
    public final void clearAll() {
        while(screens.size() > 0) {
            pop();
        }
    }
}
