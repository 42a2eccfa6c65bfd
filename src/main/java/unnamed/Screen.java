package unnamed;

/**
 * The map view: its size on screen (static) and the view angles of the perspective projection.
 */
public final class Screen {

    /**
     * Static, so every Screen shares one map size.
     */
    public static int width;
    public static int height;

    /** 90 minus the half field of view, across and up; focal lengths follow from them. */
    public int angleX = 45;
    public int angleY = 45;
    public int focalX;
    public int focalY;
    /** Set when the angles change, so Projection recomputes the focal lengths. */
    public boolean dirty = true;

    /**
     * Only flags the change; the focal lengths stay stale until Projection recomputes them.
     */
    public void setAngles(int angleX, int angleY) {
        this.angleX = angleX;
        this.angleY = angleY;
        dirty = true;
    }
}
