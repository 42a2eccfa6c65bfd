package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Guidance without the map: the next turn's icon and distance, the road, what follows, and the
 * distance and arrival time left.
 */
public final class TurnIconScreen extends GameScreen {
    private static final String[] HEADINGS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    String header;
    String detail;
    String road;
    private Image icon;
    private Image next;
    /**
     * -1 means no turn is shown; it hides both the distance line and the bottom line.
     */
    int distance = -1;
    private long remaining;
    private int seconds;
    /**
     * -1 hides the compass heading on the bottom line.
     */
    private int heading = -1;

    public TurnIconScreen() {
        super(true, true, 1);
        Widget view = new Widget() {
            public void paint(Graphics g) {
                paintTurn(g, this.width, this.height);
            }
        };
        view.focusable = false;
        // Sized once to the body panel here; paintTurn gets the view's width and height.
        view.setBoundsNoNotify(0, 0, this.bodyPanel.width, this.bodyPanel.height);
        this.bodyPanel.addChild(view);
    }

    /**
     * remaining is the distance left to the destination and seconds the time left to it.
     */
    public final void updateTurn(String header, String detail, String road, Image icon, Image next, int distance,
                                 long remaining, int seconds, int heading, int audioMode) {
        this.header = header;
        this.detail = detail;
        this.road = road;
        this.icon = icon;
        this.next = next;
        this.distance = distance;
        this.remaining = remaining;
        this.seconds = seconds;
        this.heading = heading;
        requestRepaint();
    }

    /**
     * Shown again (back from a search or a summary): the controller takes guidance up again (38),
     * as the map screens do.
     */
    public final void onShow() {
        super.onShow();
        if (this.listener != null) {
            this.listener.handleExtraCommand(this, 38);
        }
    }

    /**
     * Drops the shown turn and puts up the wait alert until guidance goes on.
     */
    public final void stop() {
        this.icon = null;
        this.next = null;
        this.distance = -1;
        this.header = null;
        this.detail = null;
        this.road = null;
        release();
    }

    private void paintTurn(Graphics g, int width, int height) {
        TextItem big = UiHelper.getCachedFont(3);
        TextItem small = UiHelper.getCachedFont(6);
        // y advances only past the parts that are drawn, so a missing part leaves no gap.
        int y = 4;
        if (this.header != null) {
            big.draw(g, width >> 1, y, ImageItem.fit(big, this.header, width - 8), 0, 17);
            y += big.height + 2;
        }
        if (this.icon != null) {
            g.drawImage(this.icon, width >> 1, y, Graphics.HCENTER | Graphics.TOP);
            if (this.next != null) {
                // The following-turn icon shares the top of the main icon, aligned to the right
                // edge.
                g.drawImage(this.next, width - 4, y, Graphics.RIGHT | Graphics.TOP);
            }
            y += this.icon.getHeight() + 4;
        }
        if (this.distance >= 0) {
            big.draw(g, width >> 1, y, DistanceFormatter.formatDistance(this.distance), 0, 17);
            y += big.height + 4;
        }
        if (this.road != null) {
            big.draw(g, width >> 1, y, ImageItem.fit(big, this.road, width - 8), 0, 17);
            y += big.height + 2;
        }
        if (this.detail != null) {
            small.draw(g, width >> 1, y, ImageItem.fit(small, this.detail, width - 8), 0x404040, 17);
        }
        // The bottom line is anchored to the bottom of the view, so it does not depend on y.
        if (this.distance >= 0) {
            String left = DistanceFormatter.formatDistance(this.remaining) + "  ETA "
                    + DistanceFormatter.formatClockTime(System.currentTimeMillis() + this.seconds * 1000L);
            if (this.heading >= 0) {
                // Adding 22 rounds to the nearest 45-degree sector: 30 gives 52 / 45 = 1, NE; 350
                // gives 372 / 45 = 8, and % 8 makes it N.
                left = HEADINGS[((this.heading % 360) + 22) / 45 % 8] + "  " + left;
            }
            // Anchor 17 is HCENTER | TOP, as in the other text lines.
            small.draw(g, width >> 1, height - small.height - 2, ImageItem.fit(small, left, width - 8), 0, 17);
        }
    }
}
