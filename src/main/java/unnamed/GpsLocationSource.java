package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/*
    GPS Location Source - Manages GPS receiver and provides location data.
    
    This class extends BackgroundLoader to fetch GPS fixes from the device's
    location provider (JSR-179). It handles the lifecycle of a LocationProvider, listens for
    location updates via the LocationListener interface, and converts raw GPS coordinates
    into a normalized format.
*/
public final class GpsLocationSource extends BackgroundLoader implements LocationListener {
    private LocationProvider locationProvider = null;
    private Location lastLocation = null;
    /** Local lock object for synchronizing waits for new fixes (wait/notifyAll). */
    private Object fixLock = new Object();
    public boolean started = false;
    /** Flag indicating the locationProvider needs to be (re)opened with current filters. */
    private boolean providerNeedsOpen = false;

    /** Opens the provider and registers the listener unless already started */
    private void startIfNeeded() {
        // weights[0..2] become the JSR-179 listener interval, timeout and max age, which are in
        // seconds.
        if (this.started) return;
        Criteria c = buildCriteria();
        openProvider(c, weights[0], weights[1], weights[2]);
    }

    /** Reset and configure the underlying location provider with Criteria and interval parameters.
     *  Safe to call multiple times (method is synchronized).
     */
    private synchronized void openProvider(Criteria c, int interval, int timeout, int maxAge) {
        try {
            // The provider is reopened only when it is absent or flagged. getInstance returns null
            // when no provider meets the criteria. A thrown failure sets level 23, after which
            // provider state changes are ignored.
            if (this.locationProvider == null || providerNeedsOpen) {
                this.locationProvider = LocationProvider.getInstance(c);
                providerNeedsOpen = false;
            }
        } catch (Error e) {
            this.level = 23;
        } catch (Exception e) {
            this.level = 23;
        }

        if (this.locationProvider != null) {
            try {
                this.locationProvider.setLocationListener(this, interval, timeout, maxAge);
                // started becomes true only when registering the listener succeeded.
                this.started = true;
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Each fix is consumed once: lastLocation is always cleared. Success bumps count and sets
     * level 0; a missing or invalid fix bumps index and sets level 31.
     */
    private PersistentState[] takeLastFix() {
        PersistentState[] arr = null;
        if ( this.lastLocation != null && this.lastLocation.isValid() ) {
            try { 
                arr = toFixes(this.lastLocation);
                this.count++;
                this.level = 0;
                System.currentTimeMillis();
            } catch (Exception ex) { 
                this.index++;
                this.level = 31;
            }
        } else {
            this.index++;
            this.level = 31;
        }
        this.lastLocation = null;
        return arr;
    }

    /** 
     * Blocks until a fix is available, then fetches and returns it.
     * Waits on fixLock for asynchronous location callback.
     */
    public final PersistentState[] fetch() throws Exception {
        startIfNeeded();
        // locationUpdated stores the fix before notifying under fixLock, and this check also runs
        // under fixLock. A fix delivered before the wait starts is therefore seen here rather than
        // missed. The wait has no timeout; stop or pause wake it, and with no fix the result is
        // null. Without a registered listener there is no wait.
        synchronized (this.fixLock) {
            if (this.lastLocation == null && this.started) {
                try {
                    this.fixLock.wait();
                } catch (Exception e) {
                    // Interruption or error; fall through
                }
            }
        }
        return takeLastFix();
    }

    private PersistentState[] toFixes(Location l) throws Exception {
        PersistentState[] arr = null;
        if (l == null || !l.isValid()) return null;

        QualifiedCoordinates qc = l.getQualifiedCoordinates();

        // The timestamp goes from milliseconds to hundredths of a second. Degrees are scaled by
        // 100000: 47.12345 becomes 4712345.
        long timeStamp = l.getTimestamp() / (long) 10;
        int latitude = (int) (qc.getLatitude() * 100000);
        int longitude = (int) (qc.getLongitude() * 100000);

        // The cast happens before the multiply, so 12.7 m/s gives 12 * 9 = 108. A NaN speed or
        // course casts to 0.
        int speed = (int) l.getSpeed() * 9;
        int course = (int) l.getCourse();
        // Accuracy defaults to 30 when unknown; otherwise it is scaled by 7358/8192, so 50 becomes
        // 44.
        int horizAccuracy = 30;
        float f;
        if ( !Float.isNaN(f = qc.getHorizontalAccuracy()) ) {
            horizAccuracy = (int) f * 7358 >> 13;
        }

        PersistentState loc = new PersistentState(timeStamp, latitude, longitude, speed, course, 0, horizAccuracy);
        
        String sentence = extractGgaSentence(l.getExtraInfo("application/X-jsr179-location-nmea"));
        byte satUsed = parseSatelliteCount(sentence, horizAccuracy);
        loc.flags = satUsed;

        loc.updatedAt = System.currentTimeMillis();
        // Always two slots; the second is always null.
        arr = new PersistentState[2];
        arr[0] = loc;
        arr[1] = null;

        // course is copied to priority only when speed exceeds retryLimit.
        if (speed > retryLimit) this.priority = course;

        return arr;
    }

    /** Extract the GGA sentence from NMEA string up until GLL sentence */
    private static String extractGgaSentence(String s) {
        String sentence = null;
        int start = 0;
        int i = -1;
        if (s != null && s.length() > 0) {
            // Must start with a GGA sentence
            if (s.startsWith("$GPGGA")
                    && (i = s.indexOf("$GPGLL")) > 0) {
                sentence = s.substring(start, i);
            }
        }
        return sentence;
    }

    /** Parse satellite count from GGA sentence, fallback to accuracy estimate */
    private static byte parseSatelliteCount(String sentence, int accuracy) {
        byte satCount = 0;
        if (sentence != null && sentence.length() > 0) {
            try {
                int i = -1;
                String s = sentence;
                if ((i = s.indexOf(',')) != -1) s = s.substring(i + 1);
                int fieldCount = 15;
                String[] fields = new String[fieldCount];
                int itemCount = 0;
                while (s != null && itemCount < fieldCount && (i = s.indexOf(',')) != -1) {
                    fields[itemCount] = s.substring(0, i).trim();
                    s = s.substring(i + 1);
                    itemCount++;
                }
                satCount = Byte.parseByte(fields[6]);
            } catch (Exception e) {
                // fall through
            }
        } else {
            // Estimate number of satellites
            if (accuracy > 145) satCount = 4;
            else if (accuracy > 85) satCount = 5;
            else if (accuracy > 55) satCount = 6;
            else if (accuracy > 35) satCount = 7;
            else satCount = 8;
        }
        return satCount;
    }

    /** 
     * LocationListener interface method - called by JSR-179 provider when location updates.
     * Stores the location and notifies any blocked fetch call via fixLock.notifyAll().
     */
    public final void locationUpdated(LocationProvider provider, Location state) {
        // notifyAll wakes every blocked fetch, not just one.
        this.lastLocation = state;
        synchronized (this.fixLock) {
            this.fixLock.notifyAll();
        }
    }

    public final void providerStateChanged(LocationProvider provider, int state) {
        // Level 23 marks a failed provider open and is never overwritten here.
        if (this.level == 23) return;
        if (state == LocationProvider.OUT_OF_SERVICE) {
            this.level = 34;
        } else if (state == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            this.level = 15;
        } else if (state == LocationProvider.AVAILABLE) {
            this.level = 0;
        }
    }

    public final void start() {
        // Only start the loader when the provider is not already listening
        if (!this.started) {
            super.start();
        }
    }

    /**
     * Waiters are woken first so fetch returns instead of blocking. The provider is reset,
     * unregistered and dropped, so the next start reopens it.
     */
    public final void stop() {
        super.stop();
        // Unblock any waiter so it can exit cleanly
        synchronized (this.fixLock) { this.fixLock.notifyAll(); }
        if (this.locationProvider != null) {
            this.locationProvider.reset();
            this.locationProvider.setLocationListener(null, -1, -1, -1);
            this.locationProvider = null;
        }
        this.started = false;
    }

    public final void pause() {
        super.pause();
        // Unblock any waiter so it can exit cleanly
        synchronized (this.fixLock) { this.fixLock.notifyAll(); }
        if (this.locationProvider != null) {
            this.locationProvider.reset();
            this.locationProvider.setLocationListener(null, -1, -1, -1);
            this.locationProvider = null;
        }
        this.started = false;
    }

    /**
     * Clears started when the provider was dropped, so the next fetch reopens it.
     */
    public final void resume() {
        if (this.locationProvider == null) {
            this.started = false;
        }
        super.resume();
    }

    public final int getSize() { return 6; }

    private static Criteria buildCriteria() {
        Criteria c = new Criteria();
        // Response time is in milliseconds. Speed and course are required because toFixes reads
        // both.
        c.setPreferredResponseTime(((int) minIntervalMs));
        c.setSpeedAndCourseRequired(true);
        return c;
    }

}
