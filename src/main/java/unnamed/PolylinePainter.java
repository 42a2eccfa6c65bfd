/*
 * Draws the inherited points as connected segments, widening each one to steps pixels by drawing
 * parallel one-pixel lines.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PolylinePainter extends Element {
    public PolylinePainter(int s, byte sop) {
        super(s, sop);
    }

    public final void draw(Object object) {
        Graphics g = (Graphics) object;
        for (int i = 0; i < points.size() - 1; i++) {
            drawThickLine(g, (int[]) points.elementAt(i), (int[]) points.elementAt(i + 1), steps);
        }
    }

    private static void drawThickLine(Graphics g, int[] o, int[] o1, int thickness) {
        int intX2Pos;
        int i;
        // Steep segments (|dy| > |dx|) are widened sideways in x, the others in y; a thickness of
        // 3 gives offsets -1, 0 and 1, and 0 draws nothing.
        if (Math.abs(o1[1] - o[1]) > Math.abs(o1[0] - o[0])) {
            intX2Pos = o[0] - thickness / 2;
            i = o1[0] - thickness / 2;
            for (int k = 0; k < thickness; k++) {
                g.drawLine(intX2Pos + k, o[1], i + k, o1[1]);
            }
        } else {
            intX2Pos = o[1] - thickness / 2;
            i = o1[1] - thickness / 2;
            for (int k = 0; k < thickness; k++) {
                g.drawLine(o[0], intX2Pos + k, o1[0], i + k);
            }
        }
    }
}
