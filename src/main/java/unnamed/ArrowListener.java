package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The map draw surface: paints each kind of map feature on the Graphics it is handed, and keeps
 * the screen boxes taken by labels in this frame and the bounds of the route guide.
 */
public class ArrowListener {

    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * One Renderable serves every fill and fillShape swaps its points on each call, so fillShape
     * must not run from two threads at once.
     */
    private static Renderable shape = new Renderable((byte) 0);

    /** Screen boxes {x, y, width, height} taken this frame; layer 0 holds the street names. */
    private Vector[] layers = { new Vector() };

    /** Screen bounds {minX, minY, maxX, maxY} of the route guide, or null. */
    public int[] routeBounds;

    public static ArrowListener create() {
        return new ArrowListener();
    }

    public Object layerAt(int index) {
        return layers[index];
    }

    public void setRouteBounds(int[] bounds) {
        routeBounds = bounds;
    }

    /**
     * Boxes are kept per frame; clear them before drawing the next one.
     */
    public void reset() {
        for (int i = 0; i < layers.length; i++) {
            layers[i].removeAllElements();
        }
    }

    /** Turn arrow. */
    public void handle(Object graphics, TurnArrow arrow) {
        fillShape((Graphics) graphics, arrow.projected, ColorStore.dirtyColor, 0x000000);
    }

    /** Callout whose pointer ends at (sequence, priority); a busy slot is an incident alert. */
    public void handle(Object graphics, MessageSlot slot) {
        if (slot.label == null) {
            return;
        }
        Graphics g = (Graphics) graphics;
        // Six extra pixels leave 3 on each side, matching the + 3 offset of the text.
        int w = font.stringWidth(slot.label) + 6;
        int h = font.getHeight() + 2;
        int x = slot.sequence;
        // The box ends 6 px above the point; the triangle fills that gap down to the point itself.
        int y = slot.priority - 6;
        g.setColor(slot.state == MessageSlot.STATE_BUSY ? 0xffe080 : 0xffffff);
        g.fillRect(x - w / 2, y - h, w, h);
        g.fillTriangle(x - 4, y, x + 4, y, x, slot.priority);
        g.setColor(0x000000);
        g.drawRect(x - w / 2, y - h, w - 1, h - 1);
        g.setFont(font);
        g.drawString(slot.label, x - w / 2 + 3, y - h + 1, Graphics.TOP | Graphics.LEFT);
    }

    /** Street sign standing on the map, its name on the board. */
    public void onArrowChanged(Object graphics, DirectionArrow sign) {
        Vector p = sign.projected;
        // Only an eight-point outline is drawn; anything else is skipped.
        if (p == null || p.size() != 8) {
            return;
        }
        Graphics g = (Graphics) graphics;
        fillShape(g, p, sign.selected ? 0x2050a0 : 0x207040, 0xffffff);
        // The board is made of points 3 to 6.
        int x = 0;
        int y = 0;
        // The sum of four points shifted right by 2 is their average, for example x values 10, 30,
        // 30, 10 give 20.
        for (int i = 3; i <= 6; i++) {
            int[] q = (int[]) p.elementAt(i);
            x += q[0];
            y += q[1];
        }
        String text = sign.text != null ? sign.text : sign.name;
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString(text, x >> 2, (y >> 2) - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** Street name along its street, black on a white halo. */
    public void onEvent(Object graphics, ListingItem item) {
        int[] box = labelBox(item);
        if (box == null) {
            return;
        }
        Graphics g = (Graphics) graphics;
        g.setFont(font);
        // Four white copies one pixel off in each direction, then black on top, make the halo.
        g.setColor(0xffffff);
        g.drawString(item.label, box[0] - 1, box[1], Graphics.TOP | Graphics.LEFT);
        g.drawString(item.label, box[0] + 1, box[1], Graphics.TOP | Graphics.LEFT);
        g.drawString(item.label, box[0], box[1] - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(item.label, box[0], box[1] + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.drawString(item.label, box[0], box[1], Graphics.TOP | Graphics.LEFT);
    }

    /** Scale bar: priority pixels long, standing for delay map units. */
    public void onEvent(Object graphics, Notifier bar) {
        if (!bar.enabled) {
            return;
        }
        Graphics g = (Graphics) graphics;
        int x = Origin.x + 4;
        int y = Origin.y + Screen.height - 6;
        g.setColor(0x000000);
        g.drawLine(x, y, x + bar.priority, y);
        g.drawLine(x, y - 3, x, y);
        g.drawLine(x + bar.priority, y - 3, x + bar.priority, y);
        // For example 1000 map units are shown as 1110.
        g.setFont(font);
        // A map unit is 1e-5 degree, about 1.11 m.
        g.drawString(DistanceFormatter.formatDistance(bar.delay * 111L / 100), x + bar.priority + 3, y + 2,
                Graphics.BOTTOM | Graphics.LEFT);
    }

    /** Map point, user position or zoom hint. */
    public void handle(Object graphics, Label label) {
        Graphics g = (Graphics) graphics;
        int x = label.position[0];
        int y = label.position[1];
        // A style of 0 means the default size of 10.
        int size = label.style != 0 ? label.style : 10;
        switch (label.kind) {
        case 3:
        case 4:
            // '-' in the top left corner, '+' in the top right one
            if (label.kind == 4) {
                // The '+' box is drawn to the left of x, so its right edge lies on x.
                x -= size;
            }
            g.setColor(0xffffff);
            g.fillRect(x, y, size, size);
            g.setColor(0x000000);
            g.drawRect(x, y, size - 1, size - 1);
            g.drawLine(x + 4, y + size / 2, x + size - 5, y + size / 2);
            if (label.kind == 4) {
                g.drawLine(x + size / 2, y + 4, x + size / 2, y + size - 5);
            }
            return;
        case 2:
            // Twice the size plus one: at the default 10 the pin is 21 px across.
            pin(g, x, y, 2 * size + 1, 0xff8000);
            return;
        case 1:
        case 6:
            pin(g, x, y, size, 0x00a000);
            return;
        case 11:
            pin(g, x, y, size, 0xd00000);
            return;
        default:
            pin(g, x, y, size, 0x0040ff);
            return;
        }
    }

    /** Point of interest, or search result (6, 7 when selected) with its number, or search origin (8). */
    public void handle(Object graphics, Overlay icon) {
        if (icon.projected == null || icon.projected.size() == 0) {
            return;
        }
        int[] p = (int[]) icon.projected.elementAt(0);
        Graphics g = (Graphics) graphics;
        // Numbered icons grow to fit their digits; others stay 9 px.
        int size = icon.index > 0 ? font.getHeight() + 2 : 9;
        int color = 0xa040a0;
        if (icon.kind == 6) {
            color = 0xe03000;
        } else if (icon.kind == 7) {
            color = 0xffc000;
            size += 4;
        } else if (icon.kind == 8) {
            color = 0x0060ff;
        }
        pin(g, p[0], p[1], size, color);
        if (icon.index > 0) {
            g.setFont(font);
            g.setColor(0x000000);
            g.drawString(String.valueOf(icon.index), p[0], p[1] - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Box {x, y, width, height} of a street name centred on the longest projected piece of its
     * street, or null when no piece is at least half as long as the name.
     */
    public static int[] labelBox(ListingItem item) {
        Vector p = item.projected;
        if (item.label == null || p == null) {
            return null;
        }
        int best = -1;
        long bestLength = 0;
        for (int i = 0; i + 1 < p.size(); i++) {
            int[] a = (int[]) p.elementAt(i);
            int[] b = (int[]) p.elementAt(i + 1);
            long dx = b[0] - a[0];
            long dy = b[1] - a[1];
            // Squared lengths are compared, so no square root is needed.
            if (dx * dx + dy * dy > bestLength) {
                bestLength = dx * dx + dy * dy;
                best = i;
            }
        }
        int w = font.stringWidth(item.label);
        // 4 * L squared < w squared means the piece is shorter than half the name. A 40 px name
        // needs a piece of at least 20 px: 4 * 400 = 1600 = 40 * 40.
        if (best < 0 || 4 * bestLength < (long) w * w) {
            return null;
        }
        int[] a = (int[]) p.elementAt(best);
        int[] b = (int[]) p.elementAt(best + 1);
        int h = font.getHeight();
        // The box is centred on the midpoint of the longest piece.
        return new int[] { (a[0] + b[0] - w) / 2, (a[1] + b[1] - h) / 2, w, h };
    }

    /** Fills a closed outline of screen points and draws its border. */
    public static void fillShape(Graphics g, Vector points, int fill, int border) {
        // Fewer than three points enclose nothing, so nothing is drawn.
        if (points == null || points.size() < 3) {
            return;
        }
        shape.points = points;
        g.setColor(fill);
        LineRenderer.getInstance().drawPolyline(shape, g, false);
        g.setColor(border);
        for (int i = 0; i < points.size(); i++) {
            int[] a = (int[]) points.elementAt(i);
            // The modulo joins the last point back to the first, closing the border.
            int[] b = (int[]) points.elementAt((i + 1) % points.size());
            g.drawLine(a[0], a[1], b[0], b[1]);
        }
    }

    private static void pin(Graphics g, int x, int y, int size, int color) {
        g.setColor(color);
        g.fillArc(x - size / 2, y - size / 2, size, size, 0, 360);
        g.setColor(0x000000);
        g.drawArc(x - size / 2, y - size / 2, size, size, 0, 360);
    }
}
