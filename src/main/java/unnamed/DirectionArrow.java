package unnamed;

/**
 * Arrow-shaped sign outline. Its width follows the length of the name
 * and the zoom level.
 */
public final class DirectionArrow extends SignShape implements Drawable {
    public boolean selected = false;
    public ArrowListener listener;

    public String text;
    public int zoomLevel;
    /** Name of the sign, without anything from the first backslash on. */
    public String name;

    private DirectionArrow() {
    }

    /**
     * Precondition: directionName must not be null, since indexOf is called on it before any
     * check.
     */
    public DirectionArrow(String directionName, String text, ArrowListener listener, int maxZoomLevel) {
        int pos;
        int height;
        int subValue1;
        int leftX;
        int edgePoint2;
        int rightX;
        int subValue2;
        int stemHeight;
        int[] pt0;
        int[] pt1;
        int[] pt2;
        int[] pt3;
        int[] pt4;
        int[] pt5;
        int[] pt6;
        int[] pt7;

        this.listener = listener;

        // Strip everything from the first backslash on
        if((pos = directionName.indexOf("\\")) != -1) {
            directionName = directionName.substring(0, pos);
        }

        this.name = directionName;
        this.text = text;

        // Width is six units per character with a floor of 30, so a 3-letter name gives 18 and is
        // raised to 30, and a 10-letter name gives 60.
        height = directionName.length() * 6;
        if(height < 30) {
            height = 30;
        }

        // If zoom level below 1, halve the length once per level
        if((maxZoomLevel - 1) < 0) {
            for(int j = 0; j < (1 - maxZoomLevel); j++) {
                height = height * 1 / 2;
            }
        // If zoom level above 1 increase length by ~25% per zoom level
        } else {
            for(int j = 0; j < (maxZoomLevel - 1); j++) {
                height = height * 5 / 4;
            }
        }

        // The bar is centred on x = 0: it runs from -height/2 to height/2, and the stem runs from
        // -2 to 2.
        subValue1 = -height / 2;
        leftX = -2;
        edgePoint2 = leftX;
        rightX = 2;
        subValue2 = rightX;
        stemHeight = 4;

        // Narrow stem from z 0 to 4, then a bar of the full width from z 4 to 14
        pt0 = new int[]{edgePoint2, 0, 0};
        pt1 = new int[]{subValue2, 0, 0};
        pt2 = new int[]{subValue2, 0, stemHeight};
        pt3 = new int[]{height / 2, 0, stemHeight};
        pt4 = new int[]{height / 2, 0, stemHeight+10};
        pt5 = new int[]{subValue1, 0, stemHeight+10};
        pt6 = new int[]{subValue1, 0, stemHeight};
        pt7 = new int[]{-2, 0, stemHeight};
        // Points are appended to clips without clearing it first, so each constructor call adds
        // exactly eight.
        clips.addElement(pt0);
        clips.addElement(pt1);
        clips.addElement(pt2);
        clips.addElement(pt3);
        clips.addElement(pt4);
        clips.addElement(pt5);
        clips.addElement(pt6);
        clips.addElement(pt7);
    }

    /**
     *  Forward the given object to the listener, if any.
     */
    public final void draw(Object param)
    {
        if(listener != null) {
            listener.onArrowChanged(param, this);
        }
    }

    /**
     * Transform points to the space around the given point/position.
     */
    public final void transformPoints(int[] newPos) {
        int i;
    	
        // Remember position for later
        this.origin = newPos;

        for(i = 0; i < clips.size(); i++) {
            // Grab a point to transform
            int[] pt = (int[])clips.elementAt(i);

            // Rotate the point and move it to the given position
            rotatePoint(pt, origin);
        }
    }

    public final void prepare() {
        super.prepare();

        // Only a fully projected eight-point outline sets minLevel, taken as the mean y of the two
        // stem-base points.
        if(projected.size() == 8) {
            int[] p1 = (int[])projected.elementAt(0);
            int[] p2 = (int[])projected.elementAt(1);
            minLevel = (p1[1] + p2[1]) / 2;
        }
    }

    /**
     * Rotate a point by the camera angle and move it by center.
     */
    private static void rotatePoint(int[] pt, int[] center)
    {
        // Rotate in the x/y plane
        int yAdj = pt[1] * Projection.camera.cosAngle - pt[0] * Projection.camera.sinAngle;
        int zAdj = (int)Camera.descale((pt[1] * Projection.camera.sinAngle + (pt[0] * Projection.camera.cosAngle)));
        pt[1] = (int)(yAdj/Projection.camera.xScale) + center[1];
        pt[0] = (zAdj) + center[0];
    }

    /**
     * Always false: this shape never clips against another polygon.
     */
    public final boolean isClipped(ViewPolygon p) {
        return false;
    }
}
