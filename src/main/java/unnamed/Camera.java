package unnamed;

/**
 * The map camera: it looks at a centre point from range units away, tilted by tilt degrees from
 * straight down and turned to heading (compass degrees). Trig values are times 8192 (13-bit fixed
 * point). Map points are {latitude, longitude} in degrees times 100000.
 */
public final class Camera {

    /** Tilt of the view axis: 0 looks straight down. */
    public int lat;
    /** Depression of the view axis below the horizon, 90 - tilt. */
    public int angle;
    /** Height of the eye above the ground. */
    public int tileSize;
    /** tan of the tilt as a fraction: the eye stands tileSize * zoomNum / zoomDen behind the centre. */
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
    /** Centre on the map (latitude, longitude); after update the ground point below the eye. */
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
    private long lookX;
    private long lookY;

    /** sin of deg (whole degrees) times 8192. */
    public static int sin(int deg) {
        return (int) Geometry.sinScaled(8192L, deg);
    }

    /** cos of deg (whole degrees) times 8192. */
    public static int cos(int deg) {
        return (int) Geometry.cosScaled(8192L, deg);
    }

    /**
     * cos under the name the view polygon gives it: there angles are counted from straight down,
     * and this is the upright part of a ray deg degrees off it.
     */
    public static int sinOf(int deg) {
        return cos(deg);
    }

    /** sin under the view polygon's name: the ground part of a ray deg degrees off straight down. */
    public static int cosOf(int deg) {
        return sin(deg);
    }

    /** Removes the 13-bit fixed-point factor, rounding. */
    public static long descale(long value) {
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
        lookX = x;
        lookY = y;
        centerX = x;
        centerY = y;
        xScale = Geometry.halfAngle((int) x);
    }

    /** Derives the trig values and moves centerX, centerY back to the ground point below the eye. */
    public void update() {
        sinAngle = -cos(heading);
        cosAngle = -sin(heading);
        dirX = cos(heading);
        dirY = sin(heading);
        lat = tilt;
        angle = 90 - tilt;
        zoomNum = sin(tilt);
        zoomDen = cos(tilt);
        tileSize = (int) descale((long) range * zoomDen);
        long eye = (long) tileSize * zoomNum / zoomDen;
        centerX = lookX - descale(eye * dirX);
        centerY = lookY - eye * dirY / xScale;
    }

    /** Builds the rotation and the look-at offsets that Projection.project uses. */
    public void commit() {
        update();
        int ch = cos(heading);
        int sh = sin(heading);
        int ct = cos(tilt);
        int st = sin(tilt);
        rotation[0][0] = ch;
        rotation[1][0] = -sh;
        rotation[2][0] = 0;
        rotation[0][1] = sh * ct >> 13;
        rotation[1][1] = ch * ct >> 13;
        rotation[2][1] = st;
        rotation[0][2] = -sh * st >> 13;
        rotation[1][2] = -ch * st >> 13;
        rotation[2][2] = ct;
        offsetX = descale(lookY * xScale);
        offsetY = lookX;
        eyeHeight = range;
    }
}
