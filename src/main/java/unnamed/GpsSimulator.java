/*
 * Runs a polling thread that start creates and that loops while running is set, so stopRunning
 * ends it after the current one-second sleep. nextFix picks each fix by state. With no source set,
 * it returns a fixed point at zero speed. With a source set, it returns a spiral around the base
 * point once setSpeed has received -1111. Otherwise it holds still while the source reports
 * stopped, and moves along the source's route when it does not. The ring of fixes, its write index
 * and the fix count are shared between the polling thread and callers, and getSamples returns
 * nothing once running is cleared.
 */
package unnamed;

import java.util.Vector;

/**
 * Simulated position source: each second while running it builds one fix and stores it in a
 * five-slot ring that getSamples reads newest first.
 */
public final class GpsSimulator extends LocationManager implements Runnable {
    /**
     * Set by start and cleared by stopRunning; the run loop and getSamples both test it.
     */
    public boolean running;
    public boolean tracking;
    /**
     * Route-mode speed, reported in each route fix and added, divided by ten, to the source's
     * distance per fix, so 270 advances it by 27. The value -1111 turns on spiral mode instead.
     */
    private int speed;
    private boolean startEnabled;
    /**
     * Current position; every fix reports it, and setPosition also copies it to the spiral centre.
     */
    private int lat;
    private int lon;
    /**
     * Counts fixes made while a source is set and not stopped; while it is below five the position
     * does not move.
     */
    public int failCount;
    private Coords source;
    private boolean offRoute;
    private boolean spiral;
    /**
     * step starts at maxSteps and grows by one per spiral fix; step/10 is the first argument to
     * the scaled trig helpers, and step also sets stepLen.
     */
    private int maxSteps;
    private int baseStep;
    private int step;
    /**
     * Angle in tenths of a degree, kept below 3600; fixes use angle/10 as whole degrees.
     */
    private int angle;
    /**
     * Angle step per spiral fix, baseStep*maxSteps/step, so it shrinks as step grows: 11*5000/5000
     * = 11 at first, 55000/5001 = 10 next, never below 1.
     */
    private int stepLen;
    /**
     * Previous spiral fix and its time; -1 means none yet, so the first spiral fix reports speed
     * 0.
     */
    private int lastLat;
    private int lastLon;
    private long lastTime;
    private int baseLat;
    private int baseLon;
    /**
     * Five-slot ring of stored fixes; writeIndex is the next slot to overwrite, which once the
     * ring has wrapped holds the oldest fix.
     */
    public PersistentState[] buffer;
    public int writeIndex;
    /**
     * Number of fixes stored; getCount returns it and isEmpty tests it against zero.
     */
    private int count;
    /**
     * Stays -1 until a spiral fix, or a route fix with speed above 30, sets it.
     */
    public int heading;

    public GpsSimulator() {
        super();
        this.speed = 270;
        this.startEnabled = true;
        this.lat = 3737890;
        this.lon = -12201074;
        this.failCount = 0;
        this.offRoute = false;
        this.spiral = false;
        this.maxSteps = 5000;
        this.baseStep = 11;
        this.step = this.maxSteps;
        this.angle = 0;
        this.stepLen = this.baseStep;
        this.lastLat = -1;
        this.lastLon = -1;
        this.lastTime = -1L;
        this.baseLat = 3737890;
        this.baseLon = -12201074;
        this.buffer = new PersistentState[5];
        this.writeIndex = 0;
        this.heading = -1;
        this.running = false;
    }

    public final synchronized boolean isPaused() {
        return false;
    }

    /**
     * Starts a thread only when not already running; running and tracking are both set before the
     * thread starts.
     */
    public final synchronized void start() {
        if(!this.startEnabled) {
            this.startEnabled = true;
        }
        else if(!this.running) {
            this.running = true;
            this.tracking = true;
            new Thread(this).start();
        }
    }

    public final synchronized void resume() {
    }

    public final synchronized void pause() {
    }

    public final synchronized void stopRunning() {
        this.running = false;
        this.tracking = false;
    }

    /**
     * Returns at most max stored fixes, newest first, skipping empty slots; with writeIndex 2 the
     * slots are read in the order 1, 0, 4, 3, 2. A max of zero or less gives an empty vector.
     */
    public final Vector getSamples(int max) {
        Vector fixes = new Vector();
        if(!this.running) {
            return fixes;
        }

        // newest first: walk back from the last written slot, then wrap around from the end of the ring
        int index = this.writeIndex - 1;
        while(index >= 0) {
            if(fixes.size() >= max) {
                return fixes;
            }

            if(this.buffer[index] != null) {
                fixes.addElement(this.buffer[index]);
            }

            --index;
        }

        // The second pass runs from the last slot down to writeIndex, the slot written longest
        // ago.
        index = 4;
        while(index >= this.writeIndex) {
            if(fixes.size() >= max) {
                return fixes;
            }

            if(this.buffer[index] != null) {
                fixes.addElement(this.buffer[index]);
            }

            --index;
        }

        return fixes;
    }

    public final void stop() {
        this.pause();
    }

    public final void run() {
        try {
            while(this.running) {
                try {
                    System.currentTimeMillis();
                    long elapsed = 0L;

                    PersistentState[] fixes = this.nextFix();

                    // Every stored fix ends with flags 6, replacing the 4 that nextFix sets on
                    // spiral fixes.
                    fixes[0].flags = 6;

                    // The ring write, index wrap and count are done under the monitor so
                    // getSamples, if it holds the same lock, does not see a half-advanced
                    // writeIndex.
                    synchronized(this) {
                        this.buffer[this.writeIndex] = fixes[0];
                        ++this.writeIndex;
                        ++this.count;
                        if(this.writeIndex >= 5) {
                            this.writeIndex = 0;
                        }
                    }
                }
                catch(Exception ignored) {
                    // a failed fix is skipped; polling goes on
                }

                // The sleep sits outside the inner try, so a failed fix still waits a second,
                // while an interrupt ends the loop through the outer catch.
                Thread.sleep(1000L);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one fix per call and returns it in a one-element array; the first PersistentState
     * argument is the time in hundredths of a second. Branch order matters: a missing source wins
     * over spiral, and spiral wins over a stopped source.
     */
    private PersistentState[] nextFix() throws Exception {
        PersistentState fix;
        if(this.source == null) {
            fix = new PersistentState(System.currentTimeMillis() / 10L, this.lat, this.lon, 0, 0, 0, 15);
        }
        else if(this.spiral) {
            // The spiral point is the base position plus scaled cosine and sine offsets for
            // step/10 at angle/10 degrees.
            this.lat = this.baseLat + ((int)Geometry.cosScaled(((long)(this.step / 10)), this.angle / 10));
            this.lon = this.baseLon + ((int)Geometry.sinScaled(((long)(this.step / 10)), this.angle / 10));
            int fixSpeed = 0;
            // Heading is the angle turned by 90 degrees: angle 2750 gives (275 + 90) % 360 = 5.
            int fixHeading = (this.angle / 10 + 90) % 360;
            this.heading = fixHeading;
            if(this.lastLat != -1 && this.lastLon != -1) {
                int dLat = this.lat - this.lastLat;
                int dLon = this.lon - this.lastLon;
                int dist = Geometry.distance(dLat, dLon);
                // Speed is distance times 10000 over the milliseconds since the last spiral fix,
                // so a distance of 3 after 1000 ms gives 30. If no time has passed the division
                // throws, and run skips that fix.
                fixSpeed = dist * 10 * 1000 / ((int)(System.currentTimeMillis() - this.lastTime));
                System.out.println("spiral gps - dLat: " + dLat + ", dLon: " + dLon + ", dist: " + dist + ", speed: " + fixSpeed + ", heading: " + fixHeading);
            }

            fix = new PersistentState(System.currentTimeMillis() / 10L, this.lat, this.lon, fixSpeed, fixHeading, 0, 15);
            fix.flags = 4;
            ++this.step;
            this.angle += this.stepLen;
            this.angle %= 3600;
            this.stepLen = this.baseStep * this.maxSteps / this.step;
            if(this.stepLen < 1) {
                this.stepLen = 1;
            }

            this.lastLat = this.lat;
            this.lastLon = this.lon;
            this.lastTime = System.currentTimeMillis();
        }
        else if(this.source.isStopped()) {
            fix = new PersistentState(System.currentTimeMillis() / 10L, this.lat, this.lon, 0, 0, 0, 15);
        }
        else {
            // the first fixes keep the start position
            if(this.failCount < 5) {
                fix = new PersistentState(System.currentTimeMillis() / 10L, this.lat, this.lon, 0, 0, 0, 15);
            }
            else if(this.offRoute) {
                this.lat += 500;
                fix = new PersistentState(System.currentTimeMillis() / 10L, this.lat, this.lon, 0, 0, 0, 15);
            }
            else {
                // Bearing comes from the source's current from and to points. The fix reports the
                // position before this step; the source is then advanced and the next position is
                // read from its position's kind and subKind.
                int[] from = new int[2];
                int[] to = new int[2];
                this.source.getFromPoint(from);
                this.source.getToPoint(to);
                int bearing = Geometry.bearing(from[0], from[1], to[0], to[1]);
                fix = new PersistentState(System.currentTimeMillis() / 10L, this.lat, this.lon, this.speed, bearing, 0, 15);
                this.source.setDistance(this.source.distance + this.speed / 10);
                PersistentState current = this.source.position;
                this.lat = current.kind;
                this.lon = current.subKind;
                // Heading changes only above speed 30, so a slow or stopped simulation keeps the
                // last heading.
                if(this.speed > 30) {
                    this.heading = bearing;
                }
            }

            ++this.failCount;
        }

        PersistentState[] fixes = new PersistentState[1];
        fixes[0] = fix;
        return fixes;
    }

    public final int getKind() {
        return 3;
    }

    /**
     * Once set, spiral mode stays on; a later speed does not clear it.
     */
    public final void setSpeed(int newSpeed) {
        this.speed = newSpeed;
        if(this.speed == -1111) {
            this.spiral = true;
        }
    }

    public final void setPosition(int newLat, int newLon) {
        this.lat = newLat;
        this.lon = newLon;
        this.baseLat = this.lat;
        this.baseLon = this.lon;
    }

    public final void setSource(Coords newSource) {
        this.source = newSource;
    }

    public final Coords getSource() {
        return this.source;
    }

    public final void setMode(int mode) {
    }

    public final int getStatus() {
        return 0;
    }

    public final int getCount() {
        return this.count;
    }

    public final int getHeading() {
        return this.heading;
    }

    /**
     * Validity is the state's own loaded flag.
     */
    public final boolean isValid(PersistentState state) {
        return state.loaded;
    }

    public final boolean isReady() {
        return true;
    }

    public final boolean isTracking() {
        return this.tracking;
    }

    /**
     * Every fix is made here, so none is ever missed.
     */
    public final int getIndex() {
        return 0;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void reset() {
    }

    public final boolean isEmpty() {
        return this.count == 0;
    }
}
