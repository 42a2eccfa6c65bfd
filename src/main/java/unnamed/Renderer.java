package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen metrics, key codes and colours of the device, worked out once from the size of a
 * canvas and the height of the small system font.
 */
public final class Renderer {
    /**
     * Negative codes are keys without a character; back and clear share -8.
     */
    public int leftSoftKey = -6;
    public int rightSoftKey = -7;
    public int selectKey = -5;
    public int backKey = -8;
    public int clearKey = -8;
    public int talkKeyCode = -10;
    /** A second key that acts as select; 0 when the device has none. */
    public int altKeyCode = 0;

    public int screenWidth;
    public int screenHeight;
    public int fullHeight;
    public int visibleHeight;
    public int headerHeight;
    public int defaultContentHeight;
    public int contentHeightTop;
    public int contentHeightBottom;
    public int footerHeight;
    public int barHeight;
    public int rowHeight;
    public int itemHeight;
    public int reviewRowHeight;
    public int lineHeight;
    public int lineSpacing = 2;
    public int topMargin;
    public int bottomMargin;
    public int pageSize;
    public int topY;
    public int bottomY;
    public int[] dividerY;
    public int iconY = 2;
    public int iconWidth = 24;
    public int iconHeight = 24;
    public int textStartY;
    public int panelWidth;
    public int minHeight;
    /** Width of a full-width row in a panel. */
    public int A;
    public int titleSeparatorY;
    public short[] primaryBounds;
    public short[] rankBounds;
    public short[] clockBounds;
    public short[] bonusBounds;

    public int defaultFontId = 6;
    /** Fonts by font id; UiHelper.putCachedFont keeps them current. */
    public TextItem[] fonts = new TextItem[16];
    /** Image id of the icon on menu rows; -1 for none. */
    public int menuIcon = -1;

    public int accentColor = 0x0000c0;
    public int textColor = 0x000000;
    public int backgroundColor = 0xffffff;
    public int barColor = 0x3070d0;
    public int colorBackground = 0xffffff;
    public int colorForeground = 0x3070d0;
    /** Panels whose back colour equals this are not filled. */
    public int defaultColor = -1;
    public int defaultBackground = 0xffffff;
    public int defaultHeaderColor = 0x1f4f9f;
    public boolean showLogo = false;
    public boolean compact = false;

    public Renderer() {
        // This Canvas is only measured. It is never shown, and full-screen mode is not set.
        Canvas canvas = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // All heights follow the small font height fh. With fh 14: header 22, content top 30,
        // footer 20, bar 50, row 22.
        int fh = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();

        screenWidth = w;
        screenHeight = h;
        fullHeight = h;
        visibleHeight = h;
        headerHeight = fh + 8;
        defaultContentHeight = headerHeight;
        contentHeightTop = headerHeight + 8;
        contentHeightBottom = headerHeight;
        footerHeight = fh + 6;
        // the menu's title bar and the padding of its four option rows
        barHeight = contentHeightTop + footerHeight;
        rowHeight = fh + 8;
        itemHeight = rowHeight;
        reviewRowHeight = 2 * fh + 8;
        lineHeight = fh + lineSpacing;
        topMargin = headerHeight;
        bottomMargin = footerHeight;
        // Whole rows between header and footer: h 320 with fh 14 gives (320 - 22 - 20) / 22 = 12.
        pageSize = (h - headerHeight - footerHeight) / rowHeight;
        titleSeparatorY = headerHeight + lineHeight + 4;
        textStartY = fh + 4;
        panelWidth = w - 20;
        minHeight = 3 * fh + 20;
        A = w - 8;

        // Guidance banner: 2 * fh + 8 high at the bottom, above the soft keys.
        int banner = 2 * fh + 8;
        // the map reaches the bottom: the device draws the soft keys below the canvas
        bottomY = h;
        topY = h - banner;
        // One divider at the banner top and one below its first text line.
        dividerY = new int[] {topY, topY + fh + 4};
        int left = iconWidth + 4;
        int half = (w - left) / 2;
        // Bounds are x, y, width, height. The text boxes sit right of the icon column, and rank
        // and clock split the second line.
        primaryBounds = new short[] {(short) left, 2, (short) (w - left - 2), (short) fh};
        rankBounds = new short[] {(short) left, (short) (fh + 6), (short) half, (short) fh};
        // The clock takes the remainder, so an odd width loses no pixel.
        clockBounds = new short[] {(short) (left + half), (short) (fh + 6), (short) (w - left - half - 2), (short) fh};
        bonusBounds = new short[] {2, (short) (topY + (banner - iconHeight) / 2), (short) iconWidth, (short) iconHeight};

        // Every font id from 0 to 15 gets an entry.
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = TextItem.create(TextItem.SMALL_KEY, null, Integer.toString(i), 0);
        }
    }
}
