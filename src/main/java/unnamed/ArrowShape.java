package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An arrow outline standing on the map, filled in the route colour.
 */
public final class ArrowShape extends SignShape implements Drawable {

    /**
     * Reads the route colour at each draw, so a colour the server sends later applies.
     */
    public final void draw(Object graphics) {
        ArrowListener.fillShape((Graphics) graphics, projected, ColorStore.dirtyColor, 0x000000);
    }
}
