/*
 * Converts map coordinates plus an altitude into screen pixels using the shared static camera,
 * viewport and zoom index. While ready is false it draws a flat top-down view scaled by
 * scales[scaleIndex]. Otherwise it moves the point into camera space by offset and rotation, then
 * either scales it flat when flipped is set or divides by depth for perspective. Both ways end by
 * centring on the screen plus Origin, with screen y growing downwards.
 */
package unnamed;

public final class Projection {

    public static boolean flipped = false;
    public static int scaleIndex = 0;
    public static Camera camera = new Camera();
    public static Screen viewport = new Screen();

    static {
        new Origin();
    }

    /**
     * Map units per 100 pixels at each zoom index, doubling at each step; in the flipped view
     * steps supplies the pixel count paired with it.
     */
    public static int[] scales = new int[]{
        100, 200, 400, 800, 1600, 3200, 6400, 
        12800, 25600, 51200, 102400, 204800, 409600, 819200, 1638400
    };

    public static int[] steps = new int[] { 
        100, 100, 100, 100, 100, 100, 100, 
        100, 100, 100, 100, 100, 100, 100, 100 
    };

    public static boolean ready = true;

    public static boolean project(int[] target, int altitude, int[] result) {
        if (!ready) {
            // The flat path puts longitude (target[1], against centerY) across the screen and
            // latitude (target[0], against centerX) up it.
            int py = target[1] - (int)camera.centerY;
            int px = target[0] - (int)camera.centerX;
            int sy = py * (int)Camera.descale(100L * camera.xScale) / scales[scaleIndex];
            // Example: scaleIndex 2 gives 400, so a point 800 units from the centre lands 800 *
            // 100 / 400 = 200 px away.
            int sx = px * 100 / scales[scaleIndex];
            int hw = Screen.width >> 1;
            int hh = Screen.height >> 1;
            result[0] = Origin.x + hw + sy;
            result[1] = Origin.y + hh - sx;
            return true;
        } else {
            result[0] = (int) (Camera.descale(target[1] * camera.xScale) - camera.offsetX);
            result[1] = (int) (target[0] - camera.offsetY);
            result[2] = altitude;
            int[] transformed = new int[3];
            // Multiplies the row vector result by camera.rotation; column d gives transformed axis
            // d.
            for (int d = 0; d < 3; d++) {
                int sum = 0;
                for (int k = 0; k < 3; k++)
                    sum += result[k] * camera.rotation[k][d];
                transformed[d] = sum;
            }
            int offset = camera.eyeHeight << 13;
            transformed[2] -= offset;
            for (int i = 0; i < 3; i++)
                transformed[i] = (int) Camera.descale((long) transformed[i]);
            if (flipped) {
                int stepSize = steps[scaleIndex];
                int totalPx = scales[scaleIndex];
                // Multiplying before dividing keeps precision: at scaleIndex 3, 1600 becomes 1600
                // * 100 / 800 = 200 px.
                result[0] = transformed[0] * stepSize / totalPx;
                result[1] = transformed[1] * stepSize / totalPx;
            } else {
                // Focal lengths are half the screen size times sin over cos of each view angle,
                // recomputed only while the viewport is marked dirty.
                if (viewport.dirty) {
                    viewport.focalX = Screen.width * Camera.sin(viewport.angleX) / Camera.cos(viewport.angleX) / 2;
                    viewport.focalY = Screen.height * Camera.sin(viewport.angleY) / Camera.cos(viewport.angleY) / 2;
                    viewport.dirty = false;
                }
                // Points with z at or above 0 are rejected, which also keeps the divisions below
                // from hitting zero.
                if (transformed[2] >= 0)
                    return false;
                result[0] = -viewport.focalX * transformed[0] / transformed[2];
                result[1] = -viewport.focalY * transformed[1] / transformed[2];
                result[2] = -transformed[2];
            }
        }
        if (result != null) {
            int ox = Screen.width / 2;
            int oy = Screen.height / 2;
            result[0] = Origin.x + ox + result[0];
            result[1] = Origin.y + oy - result[1];
        }
        return true;
    }

    public static int[] projectPoint(int[] coords, int altitude) {
        int[] screenCoords = new int[3];
        if (project(coords, altitude, screenCoords))
            return screenCoords;
        return null;
    }
}
