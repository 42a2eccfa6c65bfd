/*
 * Animates a busy indicator. start launches a thread that steps frame through 0 to 3 every
 * frameDelay milliseconds and calls notifyChanged so the widget repaints. stop clears running and
 * wakes the thread's wait on lock, so the loop ends without waiting out the delay. paint draws a
 * fixed figure plus one arc for each frame step, so the picture cycles from no arcs to three.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final public class Spinner extends Widget
{
    private boolean running     = false;
    private Thread  thread      = null;
    private long    frameDelay  = 300;
    private Object  lock        = new Object();
    
    public int      color       = UiHelper.renderer.colorForeground;
    public int      background  = UiHelper.renderer.colorBackground;
    
    private int     frame       = 0;
    
    public final void paint(
            Graphics g)
    {
        paintSpinner(g, true, 0, 0, width, height);
    }
    
    /**
     * start and stop are synchronized on this spinner, so running and thread change together. The
     * separate lock object lets the thread wait without holding this monitor.
     */
    public final synchronized void stop()
    {
        if (!running || thread == null)
            return;
        
        running = false;
        
        synchronized (lock)
        {
            lock.notify();
        }
        
        thread = null;
    }
    
    public final synchronized void start()
    {
        // A second start while the spinner runs does nothing, so at most one animation thread is
        // started at a time.
        if (running || thread != null)
            return;
        
        running = true;
        
        thread = new Thread()
        {
            private final Spinner spinner;
            
            {
                spinner = Spinner.this;
            }
            
            public final void run()
            {
                spinner.frame = 0;
                
                while (spinner.running)
                {
                    try
                    {
                        // frame cycles 1, 2, 3, 0 and so on, so the first frame shown after start
                        // has one arc.
                        spinner.frame = (spinner.frame + 1) % 4;
                        spinner.notifyChanged();
                        synchronized (spinner.lock)
                        {
                            spinner.lock.wait(spinner.frameDelay);
                        }
                    }
                    catch (Throwable error)
                    {
                        ErrorReporter.Log.log(error);
                        break;
                    }
                }
            }
        };
        
        thread.start();
    }
    
    /**
     * Draws the fixed figure in a w-by-h box: a stroke at each top corner, a centred square, a bar
     * below it and a base w/2 high. With w 8 and h 30, the square is 2 wide at (3,3), the bar runs
     * from y 8 to 26, and the base is 6 wide at x 1.
     */
    static final private void drawIcon(
            Graphics g,
            int x,
            int y,
            int w,
            int h)
    {
        g.translate(x, y);
        
        g.drawLine(w / 4, 0, 0, w / 4);
        g.drawLine(0, (w / 4) + 1, 0, (w / 4) + (w / 2));
        
        g.drawLine(w - 1 - (w / 4), 0, w - 1, w / 4);
        g.drawLine(w - 1, (w / 4) + 1, w - 1, (w / 4) + (w / 2));
        
        g.fillRect((w * 3) / 8, (w * 3) / 8, w - 2 * ((w * 3) / 8), w - 2 * ((w * 3) / 8));
        
        g.fillRect((w * 3) / 8, w, w - 2 * ((w * 3) / 8), h - w - (w / 2));
        
        g.fillRect(w / 8, h - (w / 2), w - 2 * (w / 8), w / 2);
        
        g.translate(-x, -y);
    }
    
    /*
     * 0 <= state <= 3
     */
    private void paintSpinner(
            Graphics g,
            boolean horizontal,
            int x,
            int y,
            int width,
            int height)
    {
        int state = frame;
        
        g.translate(x, y);
        
        // A background of 0xffffffff skips the fill and leaves what is underneath.
        if (this.background != 0xffffffff)
        {
            g.setColor(this.background);
            g.fillRect(0, 0, width, height);
        }
        
        g.setColor(this.color);
        
        // With width 40 and height 20, iconHeight is 15 and iconSide is (10/4)*4 = 8, a multiple
        // of 4. arrowSize and offset are 8, so the arcs have diameters 8, 16 and 24.
        int iconHeight = ((height * 3) / 4);
        int iconSide = ((width / 4) / 4) * 4;
        drawIcon(g, iconSide / 2, (height - iconHeight) / 2, iconSide, iconHeight);
        
        int arrowSize = width / 5;
        int offset = width / 5;
        int[] arrowSides =
        {
            arrowSize, arrowSize + offset, arrowSize + (2 * offset)
        };
        
        // arrowSides has three entries, matching the highest frame value of 3. Each arc spans 90
        // degrees: centred on 0 when horizontal, which paint always passes, otherwise centred on
        // 180 and aligned to the right edge.
        for (int i = 0; i < state; i++)
        {
            int sx = width / 5;
            int sy = (height / 2) - (arrowSides[i] / 2);
            int sw = arrowSides[i];
            int sh = sw;
            int arcA = 180;
            int arcS = 90;
            if (horizontal)
                g.drawArc(sx, sy, sw, sh, -arcS / 2, arcS);
            else
                g.drawArc(width - sw, sy, sw, sh, arcA - arcS / 2, arcS);
        }
        
        g.translate(-x, -y);
    }
}
