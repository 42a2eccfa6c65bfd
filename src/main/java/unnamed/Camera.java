package unnamed;

/**
 * The map camera: its eye stands above the centre point and looks at a point range units away,
 * tilted by tilt degrees from straight down and turned to heading (compass degrees). Trig values
 * are times 8192 (13-bit fixed point). Map points are {latitude, longitude} in degrees times
 * 100000.
 */
public final class Camera {

    /** Tilt of the view axis: 0 looks straight down. */
    public int lat;
    /** Pitch of the view axis, tilt - 90: below the horizon it is negative. */
    public int angle;
    /** Height of the eye above the ground. */
    public int tileSize;
    /** tan of the tilt as a fraction: the look-at point lies tileSize * zoomNum / zoomDen ahead. */
    public int zoomNum;
    public int zoomDen = 8192;
    /** Turn of view space into map space (sin and cos of 270 - heading). */
    public int sinAngle;
    public int cosAngle = 8192;
    /** Heading direction: latitude and scaled longitude parts. */
    public int dirX = 8192;
    public int dirY;
    /** cos of the centre latitude: longitude units times xScale / 8192 give latitude units. */
    public long xScale = 8192;
    /** The ground point below the eye (latitude, longitude). */
    public long centerX;
    public long centerY;
    /** Look-at point in view units: scaled longitude and latitude, set by commit. */
    public long offsetX;
    public long offsetY;
    /** Distance of the eye from the look-at point, set by commit. */
    public int eyeHeight;
    /** Map (east, north, up) to view (right, up, back), times 8192, set by commit. */
    public int[][] rotation = new int[3][3];

    private int heading;
    private int tilt;
    private int range;

    /**
     * The callers' name for sinOf: with cos below, sin(a) / cos(a) is the cotangent, so the focal
     * length follows from the half view angle as the view polygon takes it.
     */
    public static int sin(int deg) {
        return sinOf(deg);
    }

    /** The callers' name for cosOf. */
    public static int cos(int deg) {
        return cosOf(deg);
    }

    /**
     * cos of deg (whole degrees) times 8192, under the name the view polygon gives it: there
     * angles are counted from straight down, and this is the upright part of a ray deg degrees off
     * it.
     */
    public static int sinOf(int deg) {
        return (int) Geometry.cosScaled(8192L, deg);
    }

    /** sin of deg times 8192, under the view polygon's name: the ground part of such a ray. */
    public static int cosOf(int deg) {
        return (int) Geometry.sinScaled(8192L, deg);
    }

    /** Removes the 13-bit fixed-point factor, rounding. */
    public static long descale(long value) {
        // Adding half of 8192 before the shift rounds to nearest; e.g. 12288 (1.5) gives 2.
        return value + 4096 >> 13;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public void setTilt(int tilt) {
        this.tilt = tilt;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void setCenter(long x, long y) {
        centerX = x;
        centerY = y;
        // Longitude offsets in commit are scaled by this, so it must follow every move of the
        // centre.
        xScale = Geometry.halfAngle((int) x);
    }

    /** Derives the trig values from heading, tilt and range. */
    public void update() {
        sinAngle = -sinOf(heading);
        cosAngle = -cosOf(heading);
        // Heading 0 points north, dirX 8192 and dirY 0; heading 90 points east.
        dirX = sinOf(heading);
        dirY = cosOf(heading);
        lat = tilt;
        angle = tilt - 90;
        zoomNum = cosOf(tilt);
        zoomDen = sinOf(tilt);
        // Eye height is range times cos of tilt (sinOf gives cos); e.g. range 800 at tilt 60 gives
        // 400.
        tileSize = (int) descale((long) range * zoomDen);
    }

    /** Builds the rotation and the look-at offsets that Projection.project uses. */
    public void commit() {
        // The setters only store values; nothing changes until update or commit runs.
        update();
        int ch = sinOf(heading);
        int sh = cosOf(heading);
        int ct = sinOf(tilt);
        int st = cosOf(tilt);
        // The right axis (column 0) stays level: its up part, row 2, is 0 at any tilt.
        rotation[0][0] = ch;
        rotation[1][0] = -sh;
        rotation[2][0] = 0;
        rotation[0][1] = sh * ct >> 13;
        rotation[1][1] = ch * ct >> 13;
        rotation[2][1] = st;
        rotation[0][2] = -sh * st >> 13;
        rotation[1][2] = -ch * st >> 13;
        rotation[2][2] = ct;
        // the look-at point lies ahead of the ground point below the eye
        long ahead = (long) tileSize * zoomNum / zoomDen;
        long lookX = centerX + descale(ahead * dirX);
        // Dividing by xScale turns a latitude-unit distance into longitude units.
        long lookY = centerY + ahead * dirY / xScale;
        // The view works in latitude units throughout, so longitude is scaled back by xScale.
        offsetX = descale(lookY * xScale);
        offsetY = lookX;
        // The eye lies range away from the look-at point, while tileSize is its height above the
        // ground.
        eyeHeight = range;
    }
}
