/*
 * Paints a vertical scroll bar with raised square arrow buttons at top and bottom, each as tall as
 * the bar is wide. Between them sits a raised thumb placed thumbOffset below the top button, with
 * height contentHeight plus one, cut short so it stops at the bottom button.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends Widget
{
    public int thumbOffset;
    public int contentHeight;
    public int barWidth;
    
    public ScrollBar(FocusContainer p, int w)
    {
        this.width = w;
        super.parent = p;
        this.focusable = false;
    }
    
    public ScrollBar(FocusContainer p, int w, int h)
    {
        this.width = w;
        super.parent = p;
        this.focusable = false;
        this.barWidth = h;
    }
    
    public final void paint(Graphics g)
    {
        // Without a parent, the bar shifts the origin to its own position and shifts it back at
        // the end.
        if(super.parent == null)
            g.translate(this.posX, this.posY);

        g.setColor(15790060);
        g.fillRect(0, 0, this.width, this.height);

        int mid = this.width >> 1;
        // The arrow size unit is an eighth of the width but at least 1, so narrow bars still get
        // an arrow.
        int unit = this.width >> 3;
        if(unit <= 0) {
            unit = 1;
        }

        // top arrow button
        drawRaisedBox(g, 0, 0, this.width, this.width);
        ScrollBar.drawHatch(g, mid - unit * 2, unit + mid, unit * 4, true);
        // thumb, clipped so it stays above the bottom button
        int thumbHeight = this.contentHeight + 1;
        // Clip example: height 100, width 10, thumbOffset 50 and contentHeight 60 give 61 + 50 +
        // 20 = 131 > 100, so the thumb shrinks to 100 - 50 - 20 = 30.
        if(thumbHeight + this.thumbOffset + this.width + this.width > this.height) {
            thumbHeight = this.height - this.thumbOffset - this.width - this.width;
        }

        drawRaisedBox(g, 0, this.width + this.thumbOffset, this.width, thumbHeight);
        // bottom arrow button
        int bottomY = this.height - this.width;
        drawRaisedBox(g, 0, bottomY, this.width, this.width);
        ScrollBar.drawHatch(g, mid - unit * 2, mid - unit + bottomY, unit * 4, false);
        if(super.parent == null) {
            g.translate(-this.posX, -this.posY);
        }
    }

    private void drawRaisedBox(Graphics g, int x, int y, int w, int h)
    {
        int dark = 4210752;
        int shadow = 8421504;
        int light = 16777215;
        int right = x;
        int bottom = y;
        right = right + w - 1;
        bottom = bottom + h - 1;
        g.setColor(13947080);
        g.fillRect(x, y, w, h);
        g.setColor(dark);
        g.drawLine(x, bottom, right, bottom);
        g.drawLine(right, y, right, bottom);
        x = x + 1;
        y = y + 1;
        right = right - 1;
        bottom = bottom - 1;
        g.setColor(light);
        g.drawLine(x, y, right, y);
        g.drawLine(x, y, x, bottom);
        g.setColor(shadow);
        g.drawLine(right, y, right, bottom);
        g.drawLine(x, bottom, right, bottom);
        // barWidth ends up as the last box's height, so after paint it equals width.
        this.barWidth = h;
    }

    /**
     * Draws a triangle as horizontal lines, each two pixels shorter and one further right than the
     * last, moving a row per line; width 8 gives lines reaching 7, 5, 3 and 1 pixels right. When
     * up is set, the triangle starts one row higher and stacks upward so the tip points up.
     */
    private static void drawHatch(Graphics graphics, int x, int y, int width, boolean up)
    {
        int dy = 1;
        if(up) {
            dy = -1;
            --y;
        }

        graphics.setColor(0);
        int i = width - 1;
        while(i > 0) {
            graphics.drawLine(x, y, x + i, y);
            ++x;
            y += dy;
            i -= 2;
        }
    }
}
