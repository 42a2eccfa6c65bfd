/*
 * Paints a four-bar meter on a widget. The whole area is filled with the background color unless
 * that color is -1. Bars of rising height are then drawn, filled up to a count taken from the
 * progress level and outlined after that. setProgress calls notifyChanged only when the value
 * actually changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// draws four bars of rising height, filled according to the progress level.
public final class ProgressIndicator extends Widget {
    private int progress = 0;
    public int barColor = UiHelper.renderer.barColor;
    public int backgroundColor = UiHelper.renderer.backgroundColor;
    
    public final void setProgress(int val) {
        if(val != progress) {
            progress = val;
            notifyChanged();
        }
    }
    
    public final void paint(Graphics g) {
        // Progress 3 or less fills no bars, and 7 or more fills all four. E.g. progress 5 fills
        // two.
        int filled = progress - 3;
        if (filled > 4) filled = 4;
        if (filled < 0) filled = 0;
        // Bar width, at least 2. E.g. width 30 gives 24/4-1 = 5, a step of 6 per bar, and a side
        // margin of (30-24)/2 = 3.
        int barGap = (width - 6) / 4 - 1;
        if (barGap < 2) barGap = 2;
        int barMargin = (width - (4 * (barGap + 1))) / 2;
        if (barMargin < 0) barMargin = 0;
        int verticalMargin = barMargin;
        if (verticalMargin < 2) verticalMargin = 2;
        // Rounded down to a multiple of 4, so each bar's height totalHeight*(i+1)/4 divides
        // evenly. top centers the bars vertically.
        int totalHeight = (height - (2 * verticalMargin)) / 4 * 4;
        int top = (height - totalHeight) / 2;

        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
        }

        g.setColor(barColor);

        for(int i = 0; i < 4; i++) {
            int barPct = totalHeight * (i + 1) / 4;
            int x = barMargin + i * (barGap + 1);
            int y = top + totalHeight - barPct;

            if(i < filled) {
                g.fillRect(x, y, barGap, barPct);
            } else {
                g.drawRect(x, y, barGap - 1, barPct - 1);
            }
        }
    }
}
