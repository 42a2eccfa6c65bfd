package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fills its shape in the colour of its type; the route guide (type 10) takes the route colour.
 */
public final class Renderable extends PolylineData {

    public Renderable(byte type) {
        super(type);
    }

    public final void render(Graphics g) {
        g.setColor(type == 10 ? ColorStore.dirtyColor : ColorStore.getColor(type));
        LineRenderer.getInstance().drawPolyline(this, g, false);
    }

    /**
     * The argument must be a Graphics or the cast throws.
     */
    public final void draw(Object graphics) {
        render((Graphics) graphics);
    }
}
