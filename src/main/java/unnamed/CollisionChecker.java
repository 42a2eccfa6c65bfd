package unnamed;

import java.util.Vector;

/**
 * Provides a collision test of a position against the road data of the
 * map tiles near it.
 */
public final class CollisionChecker {

    /** The associated TaskRunner */
    private TaskRunner owner;

    public CollisionChecker(TaskRunner owner) {
        this.owner = owner;
    }

    private static int scaledDistance(int i, PersistentState state) {
        final int[] scaleTable = ConfigStore.getInstance().profileValues;

        // Scales the distance by a table entry in 1/1024 units, then takes 900/1024 of it, so the
        // margin is about 88% of the scaled distance.
        int distance = Calculator.estimate(i, state) * 10 * scaleTable[30] >> 10;
        return distance * 900 >> 10;
    }

    /**
     *
     * @param state used to get the current position and orientation to perform the collision test
     * @param sections a list of road data sections to use for the collision testing
     * @param checkOrientation flag for checking orientation or not
     * @return true if the current position and direction is blocked by road data in the sections or not
     */
    public final boolean isBlocked(PersistentState state, Vector sections, boolean checkOrientation) {
        // distance margin for each road type
        int[] bias = new int[3];
        // Index 0 is the margin for ordinary roads, index 1 for type 4 roads and index 2 for type
        // 2 roads; the lookup in the loop depends on this order.
        bias[0] = scaledDistance(0, state);
        bias[1] = scaledDistance(4, state);
        bias[2] = scaledDistance(2, state);

        //get the section checked here
        int sectionCount = sections == null ? 0 : sections.size();
        // Counts down once per section whose area contains the position, so an unchanged count
        // means no section was near enough to test.
        int remainCount = sectionCount;
        for (int i = 0; i < sectionCount; i++) {
            int bsize;
            MapTile section = (MapTile) sections.elementAt(i);
            //distance from section's center
            long dxSectionCenter = Math.abs(MapTile.centerXAtLevel(section.key, section.level) - state.kind);
            long dySectionCenter = Math.abs(MapTile.centerYAtLevel(section.key, section.level) - state.subKind);
            // Half the tile size for the section's level; with the 60 unit slack below, a position
            // is tested only within a tile's half size plus 60 of its center.
            bsize = MapTile.tileSizes[section.level] >> 1;
            //NOTE: optimized check whole area first

            if (dxSectionCenter < (bsize + 60)
                    && dySectionCenter < (bsize + 60)) {
                remainCount--;

                if (section.tiles != null) {
                    for (int j = 0; j < section.tiles.length; j++) {
                        if (null == section.tiles[j]) {
                            continue;
                        }
                        Section cr = section.tiles[j];
                        int type = 0;
                        // Maps road type 4 to margin 1 and road type 2 to margin 2; every other
                        // type uses margin 0.
                        if (cr.type == 4) {
                            type = 1;
                        } else if (cr.type == 2) {
                            type = 2;
                        }
                        if (isSegmentBlocked(state, cr, bias[type], checkOrientation)) {
                            return true;
                        }
                    }
                }
            }
        }

        // no section lies near the position
        if (remainCount == sectionCount) {
            // With no sections, or none near the position, the position counts as blocked rather
            // than free.
            return true;
        }

        return false;
    }

    /**
     * Rejects road segments quickly by their outcodes, then steps along each
     * remaining segment of the road and checks whether the current position
     * is close to it.
     */
    private boolean isSegmentBlocked(PersistentState fix, Section cr, int fudge, boolean crossingRoadValid) {

        if (null == cr) {
            return false;
        }

        if (cr.type < 0 || cr.type > 6) // filtering roads by type
        {
            return false;
        }

        // A road needs at least two points to form a segment.
        if (cr.items == null || cr.items.size() <= 1) {
            return false;
        }

        int bearing = Geometry.halfAngle(fix.kind);

        int i;
        int ux = ((int[]) cr.items.elementAt(0))[0];
        int uy = ((int[]) cr.items.elementAt(0))[1];
        int ud = fix.kind - ux;
        int ue = fix.subKind - uy;
        // Outcodes give each end point's side of a square of half width fudge around the position;
        // if both ends lie past the same side, the segment cannot come within the margin.
        int uo = outcode(ud, ue, fudge);

        for (i = 1; i < cr.items.size(); i++) {
            int vx = ((int[]) cr.items.elementAt(i))[0];
            int vy = ((int[]) cr.items.elementAt(i))[1];
            int vd = fix.kind - vx;
            int ve = fix.subKind - vy;
            int vo = outcode(vd, ve, fudge);

            if ((uo & vo) == 0) {
                // the segment may pass close to the position
                int rx = vx - ux;
                int ry = vy - uy;
                int r = Geometry.offsetDistance(rx, ry, bearing);
                int sv = Geometry.projectLength(rx, ry, r, ud, ue, bearing);

                // Below zero the nearest point is the start u, above r it is the end v, otherwise
                // it lies inside the segment and the side distance applies.
                int disc = sv < 0
                        ? /* d = [u,u] scaled */Geometry.offsetDistance(ud, ue, bearing)
                        : (sv > r
                        ? /* d = [v,v] scaled */Geometry.offsetDistance(vd, ve, bearing)
                        : Math.abs(Geometry.signedOffset(rx, ry, r, ud, ue, bearing)));

                // the position lies within the margin of this segment
                if (disc < fudge) {
                    // The orientation check applies only when crossing roads are not accepted and
                    // packed is above maxAge; otherwise any close segment blocks.
                    if (!crossingRoadValid && fix.packed > fix.maxAge) {
                        int brg = Geometry.bearing(ux, uy, vx, vy);
                        int angleVariance = 64;


                        if (null != owner && null != owner.activeRun) {
                            angleVariance = owner.activeRun.angleTolerance;
                        }
                        int diff = Math.abs(fix.offset - brg);
                        // Treats the bearing as undirected: the heading must differ by at least
                        // the threshold from both the road direction and its reverse, e.g. with
                        // threshold 64, a difference of 120 passes because 180 - 120 = 60 is below
                        // 64.
                        if (diff >= angleVariance && (180 - diff) >= angleVariance) {
                            // the current direction differs from the road direction
                            ux = vx;
                            uy = vy;
                            ud = vd;
                            ue = ve;
                            uo = vo;
                            continue;
                        }
                    }

                    return true;
                }
            }
            ux = vx;
            uy = vy;
            ud = vd;
            ue = ve;
            uo = vo;
        }

        return false;
    }

    /**
     * Bit 1 or 2 marks x past plus or minus fudge, bit 4 or 8 marks y past it; 0 means inside the
     * square.
     */
    private static int outcode(int dx, int dy, int fudge) {
        int oc = 0;
        if (dx > fudge) {
            oc = 1;
        } else if (dx < -fudge) {
            oc = 2;
        }
        if (dy > fudge) {
            oc |= 4;
        } else if (dy < -fudge) {
            oc |= 8;
        }
        return oc;
    }
}
