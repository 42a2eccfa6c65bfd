package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stands in for a map tile that is not loaded yet: a grey quad over its four projected corners.
 */
public final class Effect extends SentinelHolder {

    public final void draw(Object graphics) {
        Graphics g = (Graphics) graphics;
        g.setColor(0xd8d8d8);
        // The two triangles split the quad along corner 0 to 2, so the corners must go round its
        // edge in order.
        g.fillTriangle(grid[0][0], grid[0][1], grid[1][0], grid[1][1], grid[2][0], grid[2][1]);
        g.fillTriangle(grid[0][0], grid[0][1], grid[2][0], grid[2][1], grid[3][0], grid[3][1]);
        g.setColor(0xb0b0b0);
        for (int i = 0; i < 4; i++) {
            // (i + 1) & 3 takes corner 3 back to 0, closing the outline.
            g.drawLine(grid[i][0], grid[i][1], grid[(i + 1) & 3][0], grid[(i + 1) & 3][1]);
        }
    }

    public final int priority() {
        return 0;
    }
}
