/*
 * Produces the point list of a turn arrow for SignShape and hands drawing to an ArrowListener. The
 * constructor folds the angle into a band, picks fixed coordinates for that band, and appends the
 * points in a fixed order to the inherited clips vector. The listener receives this shape, so it
 * can read clips when draw is called.
 */
package unnamed;

import java.util.Vector;

public final class TurnArrow extends SignShape implements Drawable {
    private ArrowListener listener;

    private TurnArrow() {
    }

    // Builds the arrow outline as {x, 0, y} points for the given turn angle; positive angles are mirrored.
    public TurnArrow(int rotation, ArrowListener listener) {
        this.listener = listener;
        super.clips = new Vector();
        boolean mirror = rotation > 0;
        // Folding works like this: -200 becomes 200 and then 160, not mirrored, while 200 becomes
        // 160, mirrored. Likewise 90 and -90 share coordinates and differ only by the mirror.
        rotation = Math.abs(rotation);
        if (rotation > 180) rotation = 360 - rotation;
        int x0 = 4;
        int x7 = 4;
        int x1 = 4;
        int x2 = 8;
        int x4 = 0;
        int x6 = -8;
        int x3 = -4;
        int x5 = -4;
        int x8 = -4;
        int y10 = 21;
        int y9 = 21;
        int y12 = 21;
        int y13 = 21;
        int y15 = 30;
        int y11 = 18;
        int y6 = 0;
        if (rotation == 0) {
            // straight ahead keeps the initial values
        } else if (rotation < 30) {
            x1 = 7;
            x2 = 11;
            x4 = 3;
            x3 = -1;
            x6 = -5;
            x5 = -4;
            x8 = -4;
            y10 = 24;
            y9 = 24;
            y12 = 24;
            y13 = 24;
            y15 = 33;
            y11 = 18;
            y6 = 0;
        } else if (rotation < 45) {
            x1 = 10;
            x3 = 10;
            x6 = 10;
            x2 = 10;
            x4 = 19;
            x5 = -4;
            x8 = -4;
            y10 = 24;
            y9 = 20;
            y15 = 28;
            y13 = 32;
            y12 = 36;
            y11 = 18;
            y6 = 0;
        } else if (rotation < 60) {
            x1 = 10;
            x3 = 10;
            x6 = 10;
            x2 = 10;
            x4 = 19;
            x5 = -4;
            x8 = -4;
            y10 = 21;
            y9 = 17;
            y15 = 25;
            y13 = 29;
            y12 = 33;
            y11 = 22;
            y6 = 0;
        } else if (rotation < 150) {
            x1 = 10;
            x2 = 10;
            x3 = 10;
            x6 = 10;
            x4 = 19;
            x5 = -4;
            x8 = -4;
            if (rotation < 120) {
                y10 = 18;
                y11 = 26;
            } else if (rotation < 135) {
                y10 = 15;
                y11 = 30;
            } else {
                y10 = 12;
                y11 = 34;
            }
            // The tip y values follow y10, which drops by 3 or 4 per sub-band. For example,
            // rotation 130 gives y10 15, y9 11, y15 19, y13 23, y12 27 and y11 30.
            y9 = y10 - 4;
            y15 = y10 + 4;
            y13 = y10 + 8;
            y12 = y13 + 4;
            y6 = 0;
        } else {
            // Angles from 150 to 180 land here. This is the only band with a non-zero y6, which
            // adds a tenth point.
            x1 = 7;
            x2 = 3;
            x4 = 11;
            x3 = 15;
            x6 = 19;
            x5 = 4;
            x8 = -4;
            y10 = 12;
            y13 = 12;
            y12 = 12;
            y9 = 12;
            y15 = 3;
            y11 = 34;
            y6 = 34;
        }
        // Mirroring negates the x values. x8 is set to 4 rather than negated, which equals
        // negating its -4 in every band.
        if (mirror) {
            x0 = -4;
            x7 = -4;
            x1 = -x1;
            x2 = -x2;
            x4 = -x4;
            x6 = -x6;
            x3 = -x3;
            x5 = -x5;
            x8 = 4;
        }
        super.clips.addElement(new int[]{x0, 0, 0});
        super.clips.addElement(new int[]{x7, 0, 18});
        super.clips.addElement(new int[]{x1, 0, y10});
        super.clips.addElement(new int[]{x2, 0, y9});
        super.clips.addElement(new int[]{x4, 0, y15});
        super.clips.addElement(new int[]{x6, 0, y12});
        super.clips.addElement(new int[]{x3, 0, y13});
        super.clips.addElement(new int[]{x5, 0, y11});
        super.clips.addElement(new int[]{x8, 0, y6});
        // Adds a final point at depth 0 on the x8 side when the ninth point sits elsewhere.
        if (y6 != 0) {
            super.clips.addElement(new int[]{x8, 0, 0});
        }
    }

    /**
     * Does nothing when no listener was given.
     */
    public final void draw(Object source) {
        if (this.listener != null) {
            listener.handle(source, this);
        }
    }
}
