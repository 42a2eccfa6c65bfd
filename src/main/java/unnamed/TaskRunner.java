/*
 * Repeatedly takes the newest sample from a queue, matches it against the route legs with a
 * RouteMatcher, and reports each result to the host. start must run first to set the legs and
 * create the matcher. run then loops until running is cleared or a stop condition is hit, and
 * returns a status byte. nextItem keeps reusing the last sample while the queue offers nothing
 * newer, and gives null once that has happened more than maxIdleCount times in a row.
 */
package unnamed;

import java.util.Vector;

public final class TaskRunner {

    public Loadable queue;

    public RouteHost host;

    public RouteLeg[] tasks;

    public CollisionChecker store;

    public RouteMatcher activeRun;

    public Coords lastResult;

    public int priority = 0;

    public boolean running;

    /**
     * Number of stale polls allowed before nextItem gives null; with 30, the 31st stale poll in a
     * row returns null.
     */
    public static int maxIdleCount = 30;

    private int idleCount;

    public long lastTime;

    public PersistentState lastItem;

    public TaskRunner(RouteHost host, Loadable queue) {
        this.host = host;
        this.queue = queue;
        store = new CollisionChecker(this);
    }

    public final void start(RouteLeg[] tasks, int priority) {
        if (tasks == null || tasks.length <= 0) return;
        setTasks(tasks, priority);
        activeRun = new RouteMatcher(ConfigStore.getInstance().profileValues, ConfigStore.getInstance().extraInts);
        idleCount = 0;
    }

    private void setTasks(RouteLeg[] tasks, int priority) {
        this.tasks = tasks;
    }

    /**
     * One-off check: returns 2 for a null item, 1 when nearby candidates block it, and 6
     * otherwise.
     */
    public final byte process(PersistentState item) {
        if (item != null) {
            byte status = 6;
            Vector cands = ThreadGuard.nearby(item.kind, item.subKind, 10);
            if (store.isBlocked(item, cands, true)) status = 1;
            return status;
        }
        return 2;
    }

    /**
     * Return codes: 2 for no sample at the start, 1 for a block at the start or three blocked
     * matches in a row, 0 after three matches in a row that return 0, 5 when running is cleared,
     * and 4 when something outside the loop throws.
     */
    public final byte run() {
        int collisions = 0;
        int sleeps = 0;
        try {
            byte status = 4;
            lastResult = null;
            PersistentState item = nextItem();
            if (item == null) return 2;
            Vector cands = ThreadGuard.nearby(item.kind, item.subKind, 10);
            if (store.isBlocked(item, cands, false)) return 1;
            running = true;
            lastTime = 0;
            while (running) {
                try {
                    // Keeps passes at least REFRESH_INTERVAL_MS apart: with a 1000 ms interval and
                    // 300 ms elapsed it pauses 700 ms. On the first pass lastTime is 0, so there
                    // is no wait.
                    if (lastTime != 0) {
                        long delta = System.currentTimeMillis() - lastTime;
                        long wait = delta < Navigator.REFRESH_INTERVAL_MS ? Navigator.REFRESH_INTERVAL_MS - delta : 0L;
                        Geometry.pause(wait);
                    }
                    item = nextItem();
                    lastTime = System.currentTimeMillis();
                    // With no fresh sample the loop keeps polling instead of returning. If the
                    // host is ready, it redelivers the last result against the newest sample; an
                    // empty batch throws and is ignored.
                    if (item == null) {
                        status = 2;
                        host.finishWork();
                        try {
                            if (host.ready && lastResult != null) {
                                Vector batch = queue.getSamples(1);
                                PersistentState last = (PersistentState) batch.elementAt(0);
                                deliver(last, lastResult);
                            }
                        } catch (Throwable t) {
                        }
                        continue;
                    }
                    host.beginWork();
                    // A result of 0 counts toward the three-in-a-row exit; any other value resets
                    // that count.
                    int rc = activeRun.match(item, tasks, lastResult, false, true, true);
                    if (lastResult == null) lastResult = new Coords();
                    deliver(item, lastResult);
                    if (rc == 0) {
                        collisions = 0;
                        if (++sleeps >= 3) {
                            sleeps = 0;
                            return 0;
                        }
                        continue;
                    }
                    sleeps = 0;
                    cands = ThreadGuard.nearby(item.kind, item.subKind, 10);
                    if (store.isBlocked(item, cands, true)) {
                        if (++collisions >= 3) {
                            collisions = 0;
                            return 1;
                        }
                        continue;
                    }
                    // The best segment is added to lastResult only for a match that is not
                    // blocked.
                    lastResult.accept(activeRun.bestSegment);
                    collisions = 0;
                } catch (Throwable inner) {
                }
            }
            return 5;
        } catch (Throwable t) {
            t.printStackTrace();
            return 4;
        }
    }

    /**
     * Reports through applyResult when the matcher finds a candidate; otherwise it reports the
     * item with the result directly, which also covers a null item.
     */
    private void deliver(PersistentState item, Coords result) {
        host.beginStep(priority);
        boolean sent = false;
        if (item != null) {
            sent = applyResult(item);
        }
        if (!sent) host.report(item, result);
    }

    /**
     * Needs a best step and a non-null coordinate at the best point index. If either is missing,
     * or scanning finds no candidate, it returns false.
     */
    private boolean applyResult(PersistentState item) {
        RouteMatcher m = activeRun;
        RouteStep seg = m.bestStep;
        if (seg == null) return false;
        int idx = m.bestPointIndex;
        Coordinate node = seg.coordinates[idx];
        if (node == null) return false;
        m.scanSegments(node, seg.getLengths(idx), item,
                seg.getHeading());
        if (!m.foundCandidate) return false;
        host.report(item, m.bestSegment);
        return true;
    }

    private PersistentState nextItem() {
        PersistentState result = null;
        Vector tasks = queue.getSamples(1);
        if (tasks.size() > 0) {
            PersistentState top = (PersistentState) tasks.firstElement();
            // A top sample whose recordId is not above the last one seen counts as stale: priority
            // becomes -1 and lastItem is kept.
            if (lastItem != null && (top.recordId - lastItem.recordId) <= 0) {
                idleCount++;
                priority = -1;
            } else {
                priority = top.flags;
                lastItem = top;
                idleCount = 0;
            }
        } else {
            priority = -1;
            idleCount++;
        }
        if (idleCount > maxIdleCount) {
            return null;
        } else {
            return lastItem;
        }
    }
}
