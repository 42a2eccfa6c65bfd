package unnamed;

/**
 * A map feature: drawn on the Graphics passed in, in the order given by its priority.
 */
public interface Drawable {
    int priority();

    void draw(Object graphics);
}
