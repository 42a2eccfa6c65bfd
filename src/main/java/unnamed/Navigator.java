/*
 * Runs guidance along a set of route legs. navigate picks a leg with setRoute, then runGuidance
 * matches the first location sample against the routes, with locationChecker as a fallback. It
 * then loops while running is set: each pass reads a sample, lets Calculator evaluate it,
 * rematches when the result is 1, tracks the change in the route's distance, updates MapDisplay
 * and sleeps to fill REFRESH_INTERVAL_MS. requestRoute performs a single rematch on demand.
 */
package unnamed;

import java.util.Vector;

public final class Navigator {
    public static int PREFERRED_MODE = 2;
    public static int TIMEOUT_SECONDS = 60;
    /**
     * These two are replaced in the constructor by entries 10 and 11 of the stored extra settings
     * when those exist.
     */
    public static int AVOID_TOLLS = 3;
    public static int AVOID_FERRIES = 2;

    /**
     * Target length of one pass; a pass taking 300 ms sleeps 980 ms, and one taking longer than
     * 1280 ms does not sleep.
     */
    public static int REFRESH_INTERVAL_MS = 1280;
    public static int REFRESH_DELAY = REFRESH_INTERVAL_MS / 10;

    public Coords currentRoute;
    public PersistentState lastSegment;
    /**
     * Latest sample taken before the loop; it keeps an earlier value when the source returns none.
     */
    private PersistentState selectedLocation;
    public RouteLeg[] routes;
    public int routeStatus;

    /**
     * Set just before the loop and cleared on every exit; clearing it elsewhere stops the loop at
     * the start of the next pass with result 5.
     */
    public boolean running;
    /**
     * Passed to showLeg, and when false the loop skips display.update on every pass.
     */
    public boolean recalculating = true;
    /** Shows the fix and the deviation on the guidance screen. */
    public boolean debugMode;

    public Calculator guidance;

    public MapDisplay display;
    public Loadable locationSource;
    public TaskRunner locationChecker;
    public RouteMatcher routeRequester;

    /**
     * Running sum of changes in getDistance since the last rematch, capped at zero from above:
     * distances 1000, 900, 950, 700 give 0, -100, -50, -300.
     */
    public int deviation;

    public int segmentIndex = 0;

    public Navigator(MapDisplay display, Loadable locationSource,
                     TaskRunner locationChecker) {
        this.display = display;
        this.locationSource = locationSource;
        this.locationChecker = locationChecker;
        guidance = new Calculator(this);

        int[] settings =
                ConfigStore.getInstance().extraInts;
        if (settings != null) {
            AVOID_TOLLS = settings[10];
            AVOID_FERRIES = settings[11];
        }
    }

    /**
     * Returns 4 when there are no routes, otherwise the result of runGuidance: 1 when
     * recalculation is needed or the start could not be matched, 4 after an exception, 5 when
     * stopped.
     */
    public final byte navigate(RouteLeg[] routes, int routeIndex) {
        byte result = 4;

        if (routes != null && routes.length > 0) {
            setRoute(routes, routeIndex);
            result = runGuidance();
        }
        return result;
    }

    /**
     * Builds a new Coords for the leg that Calculator.pickRoute chooses. Its position comes from
     * the first point of the leg's first step, when that step has one, plus the leg's low and high
     * values, and is then packed. Finally lastSegment is cleared and guidance is reset.
     */
    private void setRoute(RouteLeg[] routes, int selectedRoute) {
        currentRoute = new Coords();
        this.routes = routes;

        int pickedRoute = Calculator.pickRoute(selectedRoute, routes);
        currentRoute.leg = routes[pickedRoute];
        lastSegment = null;
        PersistentState item = currentRoute.position;

        Coordinate[] coordinates;
        Coordinate coordinate;
        if ((coordinates = currentRoute.leg.getStep(0).coordinates) != null &&
                coordinates.length > 0 &&
                (coordinate = coordinates[0]) != null && coordinate.pointCount() > 0) {
            item.kind = coordinate.getX(0);
            item.subKind = coordinate.getY(0);
            item.recordId = currentRoute.leg.getLegId();
        }

        item.low = currentRoute.leg.getLow();
        item.high = currentRoute.leg.getHigh();
        item.pack();

        guidance.reset();
    }

    public final byte runGuidance() {
        boolean state = false;

        byte result;
        try {
            if (routeRequester == null) {
                routeRequester =
                        new RouteMatcher(ConfigStore.getInstance().profileValues,
                                ConfigStore.getInstance().extraInts);
            }

            Vector vector = locationSource.getSamples(1);
            if (vector.size() > 0) {
                selectedLocation = (PersistentState) vector.firstElement();
            }

            int status;
            // The first match passes true as its last flag, unlike the loop's later matches. A
            // nonzero status means no match, and locationChecker may still accept the sample by
            // returning 1.
            if ((status = routeRequester.match(selectedLocation, routes, currentRoute, false,
                    false, true)) != 0) {
                try {
                    int checkerResult = locationChecker.process(selectedLocation);
                    if (checkerResult == 1) {
                        status = 0;
                        state = true;
                        currentRoute.position.recordId = selectedLocation
                                .recordId;
                    }
                } catch (Exception ignored) {
                }
            }

            if (status == 0) {
                // Only a real match replaces the route with the best segment; a start accepted by
                // the checker keeps the route from setRoute and copies only the record id.
                if (!state) {
                    boolean differentLeg = currentRoute.leg.getId() != routeRequester.bestSegment.leg.getId();
                    currentRoute.accept(routeRequester.bestSegment);
                    if (differentLeg) {
                        display.showLeg(currentRoute.leg.getId(), false);
                    }
                }

                running = true;
                this.deviation = 0;
                // A negative value marks that no distance has been recorded since the start or the
                // last rematch, so the next pass sets deviation to 0 instead of adding a
                // difference.
                int lastDistance = -1;

                try {
                    //noinspection ConstantConditions
                    while (true) {
                        if (!running) {
                            result = 5;
                            break;
                        }

                        long startTime = System.currentTimeMillis();
                        Vector locations = locationSource.getSamples(1);
                        PersistentState location = null;
                        if (locations.size() > 0) {
                            location = (PersistentState) locations.firstElement();
                        }

                        byte calcResult;
                        // Results 2, 3 and 4 leave the display as it is; any other result clears
                        // it first.
                        if ((calcResult = guidance.evaluate(location, currentRoute)) != 3 &&
                                calcResult != 2 && calcResult != 4) {
                            display.clear();
                        }

                        boolean differentLeg;
                        // Result 1 tries a rematch. On success it resets guidance and deviation
                        // and carries on as result 0; on failure the result stays 1 and the loop
                        // returns 1 further down.
                        if (calcResult == 1) {
                            if (0 == routeRequester
                                    .match(location, routes, currentRoute, false, false, false)) {
                                differentLeg = currentRoute.leg.getId() != routeRequester.bestSegment.leg
                                        .getId();
                                currentRoute.accept(routeRequester.bestSegment);
                                guidance.onRouteChanged();
                                this.deviation = 0;
                                lastDistance = -1;
                                calcResult = 0;

                                if (differentLeg) {
                                    display.showLeg(currentRoute.leg.getId(), recalculating);
                                }
                            } else if (guidance.forceRecalc) {
                                calcResult = 1;
                            }
                        }

                        int distance = currentRoute.getDistance();
                        if (lastDistance < 0) {
                            this.deviation = 0;
                        } else {
                            this.deviation += distance - lastDistance;
                        }

                        if (this.deviation > 0) {
                            this.deviation = 0;
                        }

                        // With a limit of 250, the -300 above forces a recalculation, but only
                        // while Calculator.maxAngle is below 180.
                        if (Math.abs(this.deviation) > currentRoute.leg
                                .getMaxDeviation() && Calculator.maxAngle < 180) {
                            guidance.forceRecalc = true;
                            calcResult = 1;
                        }

                        lastDistance = distance;
                        // Every result except 1 refreshes the display and sleeps, and only results
                        // other than 0 also flush it.
                        if (calcResult != 1) {
                            display.setSegment(this.segmentIndex);
                            int packedLocation = 0;
                            if (location != null) {
                                packedLocation = location.packed;
                            }

                            if (recalculating) {
                                display.update(currentRoute.leg, currentRoute, packedLocation,
                                        location);
                            }

                            if (calcResult != 0 && calcResult != 1) {
                                display.flush();
                            }

                            long elapsed = System.currentTimeMillis() - startTime;
                            long sleepTime = elapsed < (long) REFRESH_INTERVAL_MS
                                    ? (long) REFRESH_INTERVAL_MS - elapsed
                                    : 0L;
                            Geometry.pause(sleepTime);
                            continue;
                        }

                        this.running = false;
                        return 1;
                    }
                } catch (Exception ignored) {
                    result = 4;
                }

                this.running = false;
                return result;
            }

            this.running = false;

            return 1;
        } catch (Exception ignored) {
            result = 4;
        } finally {
            this.running = false;
        }

        return result;
    }

    /**
     * True for the eleven listed type codes and false for every other value.
     */
    public static boolean isSupportedType(int entityType) {
        switch (entityType) {
            case 4:
            case 11:
            case 18:
            case 19:
            case 21:
            case 24:
            case 15:
            case 14:
            case 12:
            case 2:
            case 0:
                return true;
            default:
                return false;
        }
    }

    /**
     * Rematches the location against the current routes, passing forceRecalc on to the matcher. On
     * status 0 it takes the best segment, tells guidance and shows the leg if its id changed, then
     * returns true; any other status returns false and leaves the route as it was.
     */
    public final boolean requestRoute(PersistentState location, boolean forceRecalc) {
        if (routeRequester == null) {
            routeRequester =
                    new RouteMatcher(ConfigStore.getInstance().profileValues,
                            ConfigStore.getInstance().extraInts);
        }

        if (0 == routeRequester
                .match(location, routes, currentRoute, forceRecalc, false, false)) {
            boolean legChanged = false;
            if (currentRoute != null && currentRoute.leg != null) {
                legChanged =
                        currentRoute.leg.getId() != routeRequester.bestSegment.leg.getId();
            }

            currentRoute.accept(routeRequester.bestSegment);
            guidance.onRouteChanged();
            if (legChanged) {
                display.showLeg(currentRoute.leg.getId(), recalculating);
            }

            return true;
        }

        return false;
    }

    /**
     * Linear search giving the index of the first route with that id, or -1 when no route has it.
     */
    public final int findRouteIndex(int routeId) {
        int result = -1;

        for (int i = 0; i < routes.length; i++) {
            if (routes[i].getId() == routeId) {
                result = i;
                break;
            }
        }

        return result;
    }
}
