/*
 * Builds a camera's visible map area as four-corner polygons, turns their outlines into sorted
 * per-row tile spans wrapped in PolygonShape, and clips paths and polygons against that area. The
 * camera constructor sets the quad corners relative to the view, then moves them into map space
 * through transform, which needs offsetX and offsetY already set. buildShape walks each outline
 * edge through subdivideSegment, addIntersectionPoint and addScanPoint. clipPolygon,
 * crossesPolygon, clipPolyline and splitPath all trim segments to baseQuad with clipSegmentToEdge.
 * clipPolyline and splitPath both clear and refill edgeBuffer, so its contents from one call don't
 * survive the next call.
 */
package unnamed;

import java.util.Vector;

public final class ViewPolygon {
    /**
     * Map-space origin that transform adds to each rotated and scaled corner; the camera
     * constructor sets it before any transform call.
     */
    public long offsetX;
    public long offsetY;
    /**
     * Corners are stored as {x, y}, and every edge runs from corner i to corner i+1, closing from
     * the last corner back to the first; clipping keeps points whose crossProduct against every
     * edge is zero or positive.
     */
    public int[][] baseQuad = new int[4][2];
    /**
     * Same corner layout as baseQuad, but with the far depth capped at twice the near depth; the
     * camera constructor builds nearShape from it.
     */
    public int[][] midQuad = new int[4][2];
    /**
     * Built only by the camera constructor; the other constructor leaves it as all zeros and
     * farShape as null.
     */
    public int[][] farQuad = new int[4][2];
    public PolygonShape nearShape;
    public PolygonShape farShape;
    /**
     * Reusable working lists: splitPath uses both, clipPolyline refills edgeBuffer, and each call
     * clears them before use.
     */
    public Vector pathBuffer = new Vector();
    public Vector edgeBuffer = new Vector();

    /**
     * Builds an axis-aligned rectangle centred on (cx, cy) and stores it in both baseQuad and
     * midQuad. Only nearShape is built here.
     */
    public ViewPolygon(int cx, int cy, int lengthRaw, int widthPct, int level) {
        int lengthPx = (int) ((lengthRaw << 13) / Projection.camera.xScale);
        // The shift applies after the percentage scaling, so halfW = (widthPct * size / 100) / 2;
        // with widthPct 50 and size 120 that gives 30, and the x values span cx-30 to cx+30.
        int halfH = lengthPx * TimedBuffer.bufferSizes[level] / 100 >> 1;
        int halfW = widthPct * TimedBuffer.bufferSizes[level] / 100 >> 1;
        this.midQuad[0][1] = this.baseQuad[0][1] = cy - halfH;
        this.midQuad[0][0] = this.baseQuad[0][0] = cx - halfW;
        this.midQuad[1][1] = this.baseQuad[1][1] = cy + halfH;
        this.midQuad[1][0] = this.baseQuad[1][0] = cx - halfW;
        this.midQuad[2][1] = this.baseQuad[2][1] = cy + halfH;
        this.midQuad[2][0] = this.baseQuad[2][0] = cx + halfW;
        this.midQuad[3][1] = this.baseQuad[3][1] = cy - halfH;
        this.midQuad[3][0] = this.baseQuad[3][0] = cx + halfW;
        // Passes level as the cellSize argument and the buffer size as the level argument, in that
        // order.
        this.nearShape = ViewPolygon.buildShape(this.midQuad, level, TimedBuffer.bufferSizes[level]);
    }

    /**
     * Builds a trapezoid for the ground seen between latitudes lat-angle and lat+angle, and sizes
     * its half-widths from the slant distance times cot(angle).
     */
    public ViewPolygon(Camera camera, int angle, int cellSize, int level, int zoomIndex) {
        System.currentTimeMillis();
        // Runs before any camera field is read, so the trig values, offsets and scales below come
        // from the updated state.
        camera.update();
        long cosLow = Camera.cosOf(camera.lat - angle);
        long sinLow = Camera.sinOf(camera.lat - angle);
        // The upper latitude is capped at 89 so that sinHigh is not zero when it divides
        // farDistance.
        int highLat = camera.lat + angle;
        if (highLat > 89) {
            highLat = 89;
        }
        long cosHigh = Camera.cosOf(highLat);
        long sinHigh = Camera.sinOf(highLat);
        long cosAngle = Camera.cosOf(angle);
        long sinAngle = Camera.sinOf(angle);
        // Depths are measured from this eye distance: nearDepth reaches back toward the viewer and
        // farDepth reaches forward, and each gets +1 so it is never zero.
        long eyeDistance = (long)camera.tileSize * (long)camera.zoomNum / (long)camera.zoomDen;
        long farDistance = (long)camera.tileSize * cosHigh / sinHigh;
        long nearDistance = (long)camera.tileSize * cosLow / sinLow;
        int slant = Geometry.distance((int)nearDistance, camera.tileSize);
        // Halves the near ground distance when the lower latitude is above the horizon, and this
        // makes nearDepth larger.
        if (camera.lat - angle > 0) {
            nearDistance>>=1;
        }
        int nearDepth = (int)(eyeDistance - nearDistance) + 1;
        int nearHalfWidth = (int)((long)slant * cosAngle / sinAngle) + 1;
        int farDepth = (int)(farDistance - eyeDistance) + 1;
        long sideOffset = (long)camera.tileSize * (long)camera.zoomNum * (long)camera.sinAngle / (long)camera.zoomDen;
        long shiftX = Camera.descale(sideOffset);
        long forwardOffset = (long)camera.tileSize * (long)camera.zoomNum * (long)camera.cosAngle / (long)camera.zoomDen;
        long shiftY = forwardOffset / camera.xScale;
        // Must come before the first transform call, because transform adds these offsets to every
        // corner.
        this.offsetX = camera.centerX - shiftX;
        this.offsetY = camera.centerY - shiftY;
        slant = Geometry.distance((int)farDistance, camera.tileSize);
        int farHalfWidth = (int)((long)slant * cosAngle / sinAngle) + 1;
        // Flipped projection replaces the perspective trapezoid by a screen-sized rectangle at the
        // scale it projects with (applyZoom sets scaleIndex from the range), so near and far sizes
        // become equal.
        if (Projection.flipped) {
            nearHalfWidth = farHalfWidth = Screen.width * Projection.scales[Projection.scaleIndex] / Projection.steps[Projection.scaleIndex] / 2;
            nearDepth = farDepth = (Screen.height * Projection.scales[Projection.scaleIndex] / Projection.steps[Projection.scaleIndex] / 2 << 13) / camera.zoomDen;
        }
        // Corners 0 and 1 lie ahead of the eye (negative y) with the far half-width, and corners 2
        // and 3 lie behind it with the near half-width.
        this.baseQuad[0][0] = farHalfWidth;
        this.baseQuad[0][1] = -farDepth;
        this.baseQuad[1][0] = -farHalfWidth;
        this.baseQuad[1][1] = -farDepth;
        this.baseQuad[2][0] = -nearHalfWidth;
        this.baseQuad[2][1] = nearDepth;
        this.baseQuad[3][0] = nearHalfWidth;
        this.baseQuad[3][1] = nearDepth;
        this.transform(this.baseQuad, camera);
        // Caps the forward reach at twice the near depth, then recomputes farDistance so the width
        // at that depth matches the shortened trapezoid.
        if (farDepth > 2 * nearDepth) {
            farDepth = 2 * nearDepth;
            farDistance = eyeDistance + (long)farDepth;
        }
        slant = Geometry.distance((int)farDistance, camera.tileSize);
        int clippedHalfWidth = (int)((long)slant * cosAngle / sinAngle) + 1;
        if (Projection.flipped) {
            nearHalfWidth = clippedHalfWidth = Screen.width * Projection.scales[Projection.scaleIndex] / Projection.steps[Projection.scaleIndex] / 2;
            nearDepth = farDepth = (Screen.height * Projection.scales[Projection.scaleIndex] / Projection.steps[Projection.scaleIndex] / 2 << 13) / camera.zoomDen;
        }
        this.midQuad[0][0] = clippedHalfWidth;
        this.midQuad[0][1] = -farDepth;
        this.midQuad[1][0] = -clippedHalfWidth;
        this.midQuad[1][1] = -farDepth;
        this.midQuad[2][0] = -nearHalfWidth;
        this.midQuad[2][1] = nearDepth;
        this.midQuad[3][0] = nearHalfWidth;
        this.midQuad[3][1] = nearDepth;
        this.transform(this.midQuad, camera);
        System.currentTimeMillis();
        long extraDepth = 0;
        this.nearShape = ViewPolygon.buildShape(this.midQuad, cellSize, level);
        System.currentTimeMillis();
        int depthSpan = farDepth + nearDepth;
        // The product is divided by the same depthSpan, so topHalfWidth comes out as
        // clippedHalfWidth and farQuad gets the same corners as midQuad.
        int topHalfWidth = nearHalfWidth + (clippedHalfWidth - nearHalfWidth) * (depthSpan + 0) / depthSpan;
        if (Projection.flipped) {
            topHalfWidth = nearHalfWidth;
        }
        this.farQuad[0][0] = topHalfWidth;
        this.farQuad[0][1] = -(farDepth + 0);
        this.farQuad[1][0] = -topHalfWidth;
        this.farQuad[1][1] = -(farDepth + 0);
        this.farQuad[2][0] = -nearHalfWidth;
        this.farQuad[2][1] = nearDepth;
        this.farQuad[3][0] = nearHalfWidth;
        this.farQuad[3][1] = nearDepth;
        this.transform(this.farQuad, camera);
        System.currentTimeMillis();
        this.farShape = ViewPolygon.buildShape(this.farQuad, cellSize, level);
        System.currentTimeMillis();
    }

    /**
     * Rotates each corner by the camera heading (sinAngle, cosAngle), scales, then adds the map offset;
     * rotated products must fit in int.
     */
    private void transform(int[][] array, Camera camera) {
        for (int i = 0; i < array.length; ++i) {
            int rotatedY = array[i][1] * camera.cosAngle - array[i][0] * camera.sinAngle;
            int rotatedX = array[i][1] * camera.sinAngle + array[i][0] * camera.cosAngle;
            int projectedX = (int)Camera.descale((long)rotatedX);
            int projectedY = (int)(rotatedY / camera.xScale);
            // Overwrites the input corners in place, so a quad must be transformed exactly once.
            array[i][1] = (int)(this.offsetY + projectedY);
            array[i][0] = (int)(this.offsetX + projectedX);
        }
    }

    /**
     * Closes the outline by pairing the last corner with the first, and collects every tile
     * touched into one sorted list of {row key, min, max} spans.
     */
    public static PolygonShape buildShape(int[][] p, int cellSize, int level) {
        Vector v = new Vector();
        for (int i = 0; i < p.length; ++i) {
            int[] v0 = p[i];
            int[] v1 = i == p.length - 1 ? p[0] : p[i + 1];
            ViewPolygon.subdivideSegment(v0, v1, cellSize, v, 0, level);
        }
        return new PolygonShape(v, cellSize, level);
    }

    /**
     * tileIndex maps both endpoints to tiles. Edges that span more than one tile step are halved
     * recursively, and depth only counts the recursion. Because the midpoint is floored, the
     * halves shrink until each piece falls in the same tile or adjacent tiles.
     */
    private static void subdivideSegment(int[] v0, int[] v1, int cellSize, Vector v, int depth, int level) {
        int[] t0 = MapTile.tileIndex(v0[0], v0[1], level);
        int[] t1 = MapTile.tileIndex(v1[0], v1[1], level);

        // same tile → record it once
        if (t0[1] == t1[1] && t0[0] == t1[0]) {
            ViewPolygon.addScanPoint(t0, v);
            return;
        }

        // adjacent tiles → record both and, on a diagonal step, the corner tile crossed
        if (Math.abs(t1[1]-t0[1]) <= 1 && Math.abs(t1[0]-t0[0]) <= 1) {
            ViewPolygon.addScanPoint(t0, v);
            ViewPolygon.addScanPoint(t1, v);

            if (t0[1] == t1[1] || t0[0] == t1[0]) return; // axis-aligned

            // shared corner between t0 and t1
            int[] crossing = MapTile.tileToCoords(
                Math.max(t0[0], t1[0]),
                Math.max(t0[1], t1[1]),
                level
            );

            // Puts the tile with the smaller second index first, so addIntersectionPoint always
            // sees the step in one row direction.
            if (t0[1] >= t1[1]) {
                ViewPolygon.addIntersectionPoint(v1, v0, crossing, t1, t0, v);
            } else {
                ViewPolygon.addIntersectionPoint(v0, v1, crossing, t0, t1, v);
            }
        } else {
            // tiles further apart → split the edge at its midpoint
            int[] v2 = new int[]{v0[0] + v1[0] >> 1, v0[1] + v1[1] >> 1};
            ViewPolygon.subdivideSegment(v0, v2, cellSize, v, depth + 1, level);
            ViewPolygon.subdivideSegment(v2, v1, cellSize, v, depth + 1, level);
        }
    }

    /**
     * On a diagonal step the segment also passes through one of the two other tiles that meet at
     * the shared corner. The sign of the cross product, flipped when the column decreases, picks
     * that tile. A zero result means the segment runs exactly through the corner, so nothing is
     * added.
     */
    private static void addIntersectionPoint(int[] start, int[] end, int[] corner, int[] t0, int[] t1, Vector v) {
        long l = ViewPolygon.crossProduct(start, end, corner);
        if (t0[0] > t1[0]) {
            l = -l;
        }
        if (l > 0) {
            int[] item = new int[]{t0[0], t1[1]};
            ViewPolygon.addScanPoint(item, v);
        } else if (l < 0) {
            int[] item = new int[]{t1[0], t0[1]};
            ViewPolygon.addScanPoint(item, v);
        }
    }

    /**
     * Keeps v sorted ascending by key (item[1]) with one entry per key, and widens [min, max] with
     * item[0]. Example: with [{2,5,5}], adding (7,2) gives {2,5,7}, and then adding (1,1) inserts
     * {1,1,1} at the front.
     */
    private static void addScanPoint(int[] item, Vector v) {
        int i;
        for (i = 0; i < v.size(); ++i) {
            int[] v2 = (int[])v.elementAt(i);
            if (v2[0] == item[1]) {
                if (item[0] < v2[1]) v2[1] = item[0];
                if (item[0] > v2[2]) v2[2] = item[0];
                break;
            } 
            if (v2[0] <= item[1]) continue;
            v.insertElementAt(new int[]{item[1], item[0], item[0]}, i);
            break;
        }
        // Returns when the loop has either widened an entry or inserted one, since insertion also
        // grows the size; only a key larger than all others reaches the append.
        if (i != v.size()) return;
        v.addElement(new int[]{item[1], item[0], item[0]});
    }

    /**
     * Only sections with at least three points are clipped. Otherwise section.items is replaced by
     * a new empty Vector and the result is an empty Vector. mapWidth, layerStep and raw are not
     * read.
     */
    public final Vector buildPath(Section section, int mapWidth, int layerStep, byte[] raw) {
        Vector items;
        if (section.items != null && section.items.size() >= 3) {
            items = section.items;
        } else {
            section.items = new Vector();
            items = new Vector();
        }
        return this.clipPolygon(items);
    }

    /**
     * Clips the polygon against each baseQuad edge in turn, and each pass feeds the next. Points
     * are copied first, so the input vertices are never moved.
     */
    private Vector clipPolygon(Vector v) {
        Vector v2 = new Vector();
        int[] start = null;
        for (int i = 0; i < v.size(); ++i) {
            int[] item = new int[]{((int[])v.elementAt(i))[0], ((int[])v.elementAt(i))[1]};
            v2.addElement(item);
        }
        int[][] vertices = this.baseQuad;
        Vector v1 = v2;
        for (int l = 0; l < vertices.length; ++l) {
            int[] v4 = vertices[l];
            int[] v5 = l == vertices.length - 1 ? vertices[0] : vertices[l + 1];
            v2 = v1;
            v1 = new Vector();
            for (int i = 0; i < v2.size(); ++i) {
                int[] v6 = (int[])v2.elementAt(i);
                int[] v7 = i == v2.size() - 1 ? (int[])v2.elementAt(0) : (int[])v2.elementAt(i + 1);
                int[] v8 = new int[]{v6[0], v6[1]};
                int[] v9 = new int[]{v7[0], v7[1]};
                if (ViewPolygon.clipSegmentToEdge(v8, v9, v4, v5)) continue;
                    // Skips a start point that equals the end point last added. start is not reset
                    // between passes, so the check can also span the boundary between two clip
                    // edges.
                    if (start == null || start[0] != v8[0] || start[1] != v8[1]) {
                        v1.addElement(v8);
                    }
                    v1.addElement(v9);
                start = v9;
            }
        }
        return v1;
    }

    /**
     * Returns (v1.y-v0.y)(v2.x-v0.x) - (v2.y-v0.y)(v1.x-v0.x). For v0=(0,0), v1=(10,0), v2=(0,5)
     * this is -50, which puts that point on the negative side.
     */
    private static long crossProduct(int[] v0, int[] v1, int[] v2) {
        return ((long)v1[1] - v0[1]) * (v2[0] - v0[0]) - ((long)v2[1] - v0[1]) * (v1[0] - v0[0]);
    }

    /**
     * Returns true as soon as p lies on the negative side of any baseQuad edge. It returns false
     * only when p is on the non-negative side of all four edges, and a point on an edge counts as
     * non-negative.
     */
    public final boolean containsPoint(int[] p) {
        int[][] quad = this.baseQuad;
        for (int i = 0; i < quad.length; ++i) {
            int[] v1 = quad[i];
            int[] v2 = i == quad.length - 1 ? this.baseQuad[0] : this.baseQuad[i + 1];
            long sign = ViewPolygon.crossProduct(v1, v2, p);
            if (sign >= 0) continue;
            return true;
        }
        return false;
    }

    /**
     * Shifts the segment sideways by (dy, -dx) * offset / length. For (0,0)->(10,0) with offset 3
     * and a length of 10, shiftY is -3. A zero length leaves the points unshifted.
     */
    private static void computeOffsetEdge(int x0, int y0, int x1, int y1, int[] start, int[] end, int offset) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int length = Geometry.distance(dx, dy);
        int shiftX = 0;
        int shiftY = 0;
        if (length != 0) {
            shiftX = (int)((long)dy * (long)offset / (long)length);
            shiftY = -(int)((long)dx * (long)offset / (long)length);
        }
        start[0] = x0 + shiftX;
        start[1] = y0 + shiftY;
        end[0] = x1 + shiftX;
        end[1] = y1 + shiftY;
    }

    /**
     * Rejects the pair when the bounding boxes don't overlap, and returns a shared endpoint
     * directly. Otherwise it uses interpolation when a segment is vertical, or the 8-bit
     * fixed-point line equations. Only the first segment's x range is checked against the
     * crossing.
     */
    private static boolean segmentIntersection(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int[] result) {
        if (Math.min(x0, x1) <= Math.max(x2, x3) && Math.min(x2, x3) <= Math.max(x0, x1) && Math.min(y0, y1) <= Math.max(y2, y3) && Math.min(y2, y3) <= Math.max(y0, y1)) {
            if (x0 - x2 == 0 && y0 - y2 == 0 || x0 - x3 == 0 && y0 - y3 == 0) {
                result[0] = x0;
                result[1] = y0;
                return true;
            }
            if (x1 - x2 == 0 && y1 - y2 == 0 || x1 - x3 == 0 && y1 - y3 == 0) {
                result[0] = x1;
                result[1] = y1;
                return true;
            }
            if (x0 == x1 && x2 == x3) {
                return false;
            }
            if (x0 == x1) {
                result[0] = x0;
                result[1] = y2 + (int)(((long)y3 - y2) * ((long)x0 - x2) / ((long)x3 - x2));
                return true;
            }
            if (x2 == x3) {
                result[0] = x2;
                result[1] = y0 + (int)(((long)y1 - y0) * ((long)x2 - x0) / ((long)x1 - x0));
                return true;
            }
            // slopes and intercepts in 8-bit fixed point
            long slope1 = (y0 - y1 << 8) / (x0 - x1);
            long slope2 = (y2 - y3 << 8) / (x2 - x3);
            if (slope1 == slope2) {
                return false;
            }
            long intercept1 = ((long)y0 << 8) - slope1 * (long)x0;
            long intercept2 = ((long)y2 << 8) - slope2 * (long)x2;
            long scaledDiff = intercept2 - intercept1 << 8;
            // Example: for (0,0)-(10,10) and (0,10)-(10,0), the slopes are 256 and -256 and the
            // intercepts are 0 and 2560. fixedX = 655360/512 = 1280, so the crossing is (5,5).
            long fixedX = scaledDiff / (slope1 - slope2);
            long crossX = fixedX >> 8;
            if (crossX < (long)Math.min(x0, x1)) return false;
            if (crossX > (long)Math.max(x0, x1)) return false;
            long scaledY = fixedX * slope1 >> 8;
            int crossY = (int)((scaledY + intercept1) >> 8);
            result[0] = (int)crossX;
            result[1] = crossY;
            return true;
        } 
        return false;
    }

    /**
     * Offsets each segment forward along the points, then backward, so a two-sided outline at
     * distance offset around the polyline collects in v2. Zero points add nothing. A single point
     * leads to elementAt(-1), which Vector rejects with an exception.
     */
    public static void strokeOutline(Vector v1, int offset, Vector v2) {
        int size = v1.size();
        int step = 1;
        int i = 0;
        // Forward steps pair i with i+1. When i reaches the last index the step flips, and the
        // loop pairs i with i-1 down to index 1.
        while (step == 1 && i <= size - 1 || step == -1 && i > 0) {
            if (i == size - 1) {
                step = -1;
            }
            int[] c0 = (int[])v1.elementAt(i);
            int[] c1 = (int[])v1.elementAt(i + step);
            int x0 = c0[0];
            int y0 = c0[1];
            int x1 = c1[0];
            int y1 = c1[1];
            int[] leftEdge = new int[2];
            int[] rightEdge = new int[2];
            ViewPolygon.computeOffsetEdge(x0, y0, x1, y1, leftEdge, rightEdge, offset);
            // Drops the new offset start when it equals the previous end point, so shared joints
            // are not duplicated.
            if (v2.size() > 0) {
                int[] lastEndPoint = (int[])v2.lastElement();
                if (lastEndPoint[0] != leftEdge[0] || lastEndPoint[1] != leftEdge[1]) {
                    v2.addElement(leftEdge);
                }
            } else {
                v2.addElement(leftEdge);
            }
            v2.addElement(rightEdge);
            // Tests the previous offset segment (fourth- and third-last points) against the
            // current one (last two points). If they cross, the joint is trimmed: the earlier end
            // moves to the crossing and the last point is removed.
            if (i >= 2) {
                int count = v2.size();
                int[] p = (int[])v2.elementAt(count - 4);
                int[] p1 = (int[])v2.elementAt(count - 3);
                int[] p2 = (int[])v2.elementAt(count - 2);
                int[] p3 = (int[])v2.elementAt(count - 1);
                int px = p[0];
                int py = p[1];
                int p1x = p1[0];
                int p1y = p1[1];
                int p2x = p2[0];
                int p2y = p2[1];
                int p3x = p3[0];
                int p3y = p3[1];
                int[] ip = new int[2];
                // x and y are passed exchanged and the result is swapped back, so the range check
                // inside segmentIntersection runs along y.
                if (ViewPolygon.segmentIntersection(py, px, p1y, p1x, p2y, p2x, p3y, p3x, ip)) {
                    p1[0] = ip[1];
                    p1[1] = ip[0];
                    p2[0] = p3[0];
                    p2[1] = p3[1];
                    v2.removeElementAt(v2.size() - 1);
                }
            }
            i+=step;
        }
    }

    /**
     * Clips each consecutive pair from the flat x,y coords array to baseQuad and keeps copies of
     * the surviving, possibly shortened segments. The kept segments are joined into runs of
     * connected points. Returns null for a null input or when no segment survives.
     */
    public final Vector clipPolyline(Coordinate coordinate) {
        if (coordinate == null) return null;
        this.edgeBuffer.removeAllElements();
        int count = coordinate.pointCount();
        int[] v = coordinate.coords;
        // Scratch endpoints are reused for every segment, because crossesPolygon overwrites them
        // while clipping; kept segments get their own buffers.
        int[] segStart = ObjectRecycler.getIntBuffer();
        int[] segEnd = ObjectRecycler.getIntBuffer();
        for (int i = 0; i < count - 1; ++i) {
            segStart[0] = v[2 * i];
            segStart[1] = v[2 * i + 1];
            segEnd[0] = v[2 * (i + 1)];
            segEnd[1] = v[2 * (i + 1) + 1];
            if (this.crossesPolygon(segStart, segEnd, this.baseQuad)) continue;
                int[] c1 = ObjectRecycler.getIntBuffer();
                int[] c2 = ObjectRecycler.getIntBuffer();
                c1[0] = segStart[0];
                c1[1] = segStart[1];
                c2[0] = segEnd[0];
                c2[1] = segEnd[1];
                this.edgeBuffer.addElement(c1);
                this.edgeBuffer.addElement(c2);
        }
        if (this.edgeBuffer.size() < 2) return null;
        Vector groups = ViewPolygon.groupSegments(this.edgeBuffer);
        return groups;
    }

    /**
     * Clips each consecutive pair of section points to baseQuad. Every break in continuity starts
     * a new cloned Section in result. Example: with A-B and B-C kept, C-D rejected and D-E kept,
     * the output is [A,B,C] and [D,E].
     */
    public final void splitPath(Section section, Vector result) {
        if (section == null || section.items == null || section.items.size() < 2) return;
        this.edgeBuffer.removeAllElements();
        int count = section.items.size();
        for (int i = 0; i < count - 1; ++i) {
            int[] start = ObjectRecycler.getIntBuffer();
            int[] end = ObjectRecycler.getIntBuffer();
            int[] v1 = (int[])section.items.elementAt(i);
            int[] v2 = (int[])section.items.elementAt(i + 1);
            // Copies into fresh buffers so that clipping moves only the copies and never the
            // points stored in section.items.
            start[1] = v1[1];
            start[0] = v1[0];
            end[1] = v2[1];
            end[0] = v2[0];
            // Calls releaseIntBuffer once for each of the two buffers taken for this rejected
            // segment.
            if (this.crossesPolygon(start, end, this.baseQuad)) {
                ObjectRecycler.releaseIntBuffer();
                ObjectRecycler.releaseIntBuffer();
                continue;
            }
            this.edgeBuffer.addElement(start);
            this.edgeBuffer.addElement(end);
        }
        if (this.edgeBuffer.size() < 2) return;
        this.pathBuffer.removeAllElements();
        this.pathBuffer.addElement(this.edgeBuffer.elementAt(0));
        int[] prevendpoint = (int[])this.edgeBuffer.elementAt(1);
        this.pathBuffer.addElement(prevendpoint);
        // A kept segment whose start differs from the previous end ends the current run, which is
        // then saved as its own Section.
        for (int i = 2; i + 1 < this.edgeBuffer.size(); i+=2) {
            int[] p0 = (int[])this.edgeBuffer.elementAt(i);
            if (p0[0] != prevendpoint[0] || p0[1] != prevendpoint[1]) {
                Section newPath = ObjectRecycler.cloneItem(section, this.pathBuffer.size());
                for (int j = 0; j < this.pathBuffer.size(); ++j) {
                    newPath.items.addElement(this.pathBuffer.elementAt(j));
                }
                result.addElement(newPath);
                this.pathBuffer.removeAllElements();
                this.pathBuffer.addElement(p0);
            }
            prevendpoint = (int[])this.edgeBuffer.elementAt(i + 1);
            this.pathBuffer.addElement(prevendpoint);
        }
        // The last run always holds at least the first segment's two points, so one Section is
        // always added here.
        if (this.pathBuffer.size() > 0) {
            Section newPath = ObjectRecycler.cloneItem(section, this.pathBuffer.size());
            for (int i = 0; i < this.pathBuffer.size(); ++i) {
                newPath.items.addElement(this.pathBuffer.elementAt(i));
            }
            result.addElement(newPath);
        }
    }

    /**
     * Expects flat start/end pairs with at least one pair. A new group starts whenever a pair's
     * start differs from the previous pair's end; points go in as the same arrays, not copies.
     */
    private static Vector groupSegments(Vector v) {
        Vector v2 = new Vector();
        Vector v3 = new Vector();
        v2.addElement(v3);
        v3.addElement(v.elementAt(0));
        int[] prev = (int[])v.elementAt(1);
        v3.addElement(prev);
        for (int i = 2; i + 1 < v.size(); i+=2) {
            int[] item = (int[])v.elementAt(i);
            if (item[0] != prev[0] || item[1] != prev[1]) {
                v3 = new Vector();
                v2.addElement(v3);
                v3.addElement(item);
            }
            prev = (int[])v.elementAt(i + 1);
            v3.addElement(prev);
        }
        return v2;
    }

    /**
     * Returns true when any edge rejects the segment. Otherwise each edge may clip an endpoint in
     * place before the next edge tests it.
     */
    private boolean crossesPolygon(int[] lineStart, int[] lineEnd, int[][] boundary) {
        int[][] vertices;
        for (int i = 0; i < (vertices = boundary).length; ++i) {
            int[] v1 = vertices[i];
            int[] v2 = i == vertices.length - 1 ? boundary[0] : boundary[i + 1];
            if (!ViewPolygon.clipSegmentToEdge(lineStart, lineEnd, v1, v2)) continue;
            return true;
        }
        return false;
    }

    // Returns true when the segment is rejected by the edge; otherwise moves the
    // endpoint on the negative side onto the edge.
    private static boolean clipSegmentToEdge(int[] lineStart, int[] lineEnd, int[] edgeStart, int[] edgeEnd) {
        long sign1 = ViewPolygon.crossProduct(edgeStart, edgeEnd, lineStart);
        long sign2 = ViewPolygon.crossProduct(edgeStart, edgeEnd, lineEnd);
        if (sign1 < 0 && sign2 < 0) return true;
        if (sign1 >= 0 && sign2 >= 0) {
            return false;
        }
        // With mixed signs, a zero means one endpoint lies exactly on the edge while the other is
        // outside, and the segment is rejected rather than reduced to a point.
        if (sign1 == 0 || sign2 == 0) return true;
        long denom = sign1 - sign2;
        if (denom == 0) return true;
        // Interpolates at t = sign1 / (sign1 - sign2). For the edge (0,0)->(10,0), start (2,-4)
        // gives 40 and end (2,6) gives -60, so y = -4 + 40*10/100 = 0 and the end moves to (2,0).
        int n = (int)((long)lineStart[1] + sign1 * (long)(lineEnd[1] - lineStart[1]) / denom);
        int n2 = (int)((long)lineStart[0] + sign1 * (long)(lineEnd[0] - lineStart[0]) / denom);
        if (sign1 < 0) {
            lineStart[1] = n;
            lineStart[0] = n2;
        } else {
            lineEnd[1] = n;
            lineEnd[0] = n2;
        }
        return false;
    }
}
