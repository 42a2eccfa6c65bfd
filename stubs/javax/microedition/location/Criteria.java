// Stand-in for JSR-179 (javax.microedition.location), which no registry serves: the criteria a provider is asked for.
package javax.microedition.location;

public class Criteria {
    private int responseTime;
    private boolean speedAndCourse;

    public void setPreferredResponseTime(int time) {
        responseTime = time;
    }

    public void setSpeedAndCourseRequired(boolean required) {
        speedAndCourse = required;
    }
}
