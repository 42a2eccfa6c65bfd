// Stand-in for JSR-179 (javax.microedition.location), which no registry serves: the GPS device.
// It replays the fixes of the track file named by the system property gps.track, one line a fix:
// "latitude longitude [speed m/s] [course degrees]" in decimal degrees; '#' starts a comment.
// Without that property, or with a track that can't be read, there is no GPS: getInstance returns null.
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private final List<double[]> track;
    private Thread replay;

    private LocationProvider(List<double[]> track) {
        this.track = track;
    }

    /**
     * Criteria ignored here; JSR-179 returns only a provider meeting them.
     */
    public static LocationProvider getInstance(Criteria criteria) {
        String file = System.getProperty("gps.track");
        if (file == null) {
            return null;
        }
        List<double[]> track = new ArrayList<double[]>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("[\\s,]+");
                double[] fix = new double[4];
                for (int i = 0; i < parts.length && i < 4; i++) {
                    fix[i] = Double.parseDouble(parts[i]);
                }
                track.add(fix);
            }
        } catch (IOException e) {
            return null;
        }
        return track.isEmpty() ? null : new LocationProvider(track);
    }

    /**
     * Starts replaying the track to the listener, one fix every interval seconds (1 s when the
     * caller leaves it to the provider); the last fix repeats. A null listener stops the replay.
     */
    public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
        reset();
        if (listener == null) {
            return;
        }
        // Interval 0 still replays; JSR-179 sends only state changes then.
        final long periodMs = interval > 0 ? interval * 1000L : 1000L;
        replay = new Thread(new Runnable() {
            public void run() {
                listener.providerStateChanged(LocationProvider.this, AVAILABLE);
                int i = 0;
                while (!Thread.currentThread().isInterrupted()) {
                    double[] fix = track.get(Math.min(i++, track.size() - 1));
                    QualifiedCoordinates qc = new QualifiedCoordinates(fix[0], fix[1], 10f);
                    listener.locationUpdated(LocationProvider.this,
                            new Location(qc, System.currentTimeMillis(), (float) fix[2], (float) fix[3]));
                    try {
                        Thread.sleep(periodMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "gps-replay");
        replay.setDaemon(true);
        replay.start();
    }

    public synchronized void reset() {
        if (replay != null) {
            replay.interrupt();
            replay = null;
        }
    }
}
