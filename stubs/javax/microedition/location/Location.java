// Stand-in for JSR-179 (javax.microedition.location), which no registry serves: one fix of the GPS device.
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;
    private final long timestamp;
    private final float speed;
    private final float course;

    public Location(QualifiedCoordinates coordinates, long timestamp, float speed, float course) {
        this.coordinates = coordinates;
        this.timestamp = timestamp;
        this.speed = speed;
        this.course = course;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    /** No NMEA sentences come with a replayed fix. */
    public String getExtraInfo(String mimeType) {
        return null;
    }
}
