package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The tip shown when traffic is first drawn on the map: what the road colours mean.
 */
public final class TipScreen extends FormDialog {
    private static final int[] COLORS = {0x00B000, 0xF0C000, 0xE00000};
    private static final String[] NAMES = {"Free flowing", "Slow", "Stop and go"};

    public TipScreen() {
        super(0, "Tip");
        // Keeps room below the text for three legend rows of font 6, one per colour; it must grow
        // with COLORS, since paint draws one row for each entry.
        this.reserve = 3 * UiHelper.getCachedFont(6).height;
        setContent("Traffic is drawn on the roads in these colours:", 6);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (!this.visible) {
            return;
        }
        TextItem font = UiHelper.getCachedFont(6);
        // The legend fills the room kept below the text.
        int y = this.posY + this.height - this.cornerSize - this.reserve;
        int x = this.posX + this.cornerSize + 8;
        for (int i = 0; i < COLORS.length; i++) {
            g.setColor(COLORS[i]);
            // The 5-pixel bar is centred on its text row: half the font height, minus 2 for half
            // the bar.
            g.fillRect(x, y + (font.height >> 1) - 2, 24, 5);
            font.draw(g, x + 32, y, NAMES[i], 0, 20);
            y += font.height;
        }
    }
}
