package unnamed;

import java.util.Calendar;
import java.util.Date;

/*
    Distance Formatter - Static utility for distance and time formatting.
    
    Converts between metric and imperial units with scaling constants.
    Formats distances differently based on magnitude (meters vs. km, feet vs. miles).
    Also provides time formatting (clock time in 12-hour format, elapsed time).
    Handles speed unit conversion (kph vs. mph).
*/
public final class DistanceFormatter {
    /**
     * Each pair is indexed by PrefFlags.values[1], with metric first. The input is scaled by
     * A/8192. Above 500 short units, B is added and the result is scaled by C/16384 to tenths of
     * the long unit. B is half of one tenth, so the value is rounded.
     */
    public static final int[] FEET_SCALE_A = { 9119, 29919 };
    public static final int[] FEET_SCALE_B = { 50, 264 };
    public static final int[] FEET_SCALE_C = { 164, 31 };
    public static final String[] distanceLongNames = { "km", "mi" };
    public static final String[] distanceShortNames = { "m", "ft" };
    public static final int[] speedScale = { 12976, 8064 };
    public static final String[] speedNames = { "kph", "mph" };
    private static long lastGcTime;

    public static String formatDistance(long distanceMeters) {
        long kilometers;
        boolean rounded = false;
        long temp;
        StringBuffer sb = new StringBuffer();
        // With metric, 1000 gives 1113. Then (1113 + 50) * 164 >> 14 = 11, shown as "1.1km".
        kilometers = distanceMeters * FEET_SCALE_A[ PrefFlags.values[1] ] >> 13L;
        if (kilometers > 500) {
            rounded = true;
            temp = kilometers + FEET_SCALE_B[ PrefFlags.values[1] ];
            kilometers = temp * FEET_SCALE_C[ PrefFlags.values[1] ] >> 14L; // mi or km
        }
        if (rounded) {
            String s = kilometers + "";
            // Values under 10 tenths get a leading "0", so 7 shows "0.7". From 200 tenths up the
            // decimal is dropped, so 253 shows "25".
            if (kilometers > 9) {
                sb.append(s.substring(0, s.length() - 1));
            } else sb.append("0");
            if (kilometers < 200) {
                sb.append(".");
                sb.append(s.charAt(s.length() - 1));
            }
            sb.append(distanceLongNames[ PrefFlags.values[1] ]);
        } else {
            sb.append(kilometers);
            sb.append(distanceShortNames[ PrefFlags.values[1] ]);
        }
        return sb.toString();
    }
    
    public static String formatClockTime(long epochTime) {
        Calendar c = Calendar.getInstance();
        Date d = new Date(epochTime);
        c.setTime(d);
        int hours;
        StringBuffer sb = new StringBuffer("");
        // Uses the default time zone. Hour 0 shows as 12, so 13:05 shows "1:05PM".
        if ( (hours = c.get(Calendar.HOUR)) == 0) hours = 12;
        sb.append(hours);
        sb.append(":");
        int minutes;
        if ( (minutes = c.get(Calendar.MINUTE)) < 10 ) sb.append("0");
        sb.append(minutes);
        sb.append(c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
        return sb.toString();
    }

    public static String formatDuration(int durationSeconds) {
        int hours = 0;
        // Anything from 1 to 59 seconds shows one minute.
        int minutes = (durationSeconds > 0 ? 1 : 0);
        if (durationSeconds >= 60) {
            // 137/8192 is close to 1/60: 3600 s gives 60 minutes, which is then split into 1 hour
            // 0 minutes.
            minutes = (durationSeconds * 137) >> 13;  // /60
            if (minutes >= 60) {
                hours = (minutes * 137) >> 13; // /60
                minutes = Math.max(0, minutes - hours * 60);
            }
            // Above 24 hours only the hours are shown, as "N h".
            if (hours > 24) {
                return hours + " h";
            }
        }
        return  (hours < 10 ? "0" : "") + hours + "h" +
                (minutes < 10 ? " 0" : "") + minutes + "m";
    }

    /**
     * Negative input gives "Unknown". 3725 s gives "01h02m" with hours, or "62 min" without.
     */
    public static String formatMinutes(int travelTimeSeconds, boolean showHours) {
        if (travelTimeSeconds < 0) return "Unknown";
        int minutes = travelTimeSeconds / 60;
        int hours = minutes / 60;
        if (showHours) {
            minutes = minutes - hours * 60;
            String h = (hours < 10 ? "0" + hours : hours + "");
            String m = (minutes < 10 ? "0" + minutes : minutes + "");
            return h + "h" + m + "m";
        } else {
            return minutes + " min";
        }
    }

    /**
     * Negative input gives "Unknown" with the unit and "N/A" without. The speed is scaled by
     * speedScale/32768: 108 gives 42 kph.
     */
    public static String formatSpeed(int speed, boolean includeUnit) {
        if (speed < 0) {
            if (includeUnit) return "Unknown"; else return "N/A";
        }

        int i = speed;
        i = (i * speedScale[ PrefFlags.values[1] ]) >> 15;
        if (includeUnit) {
            return i + " " + speedUnitName();
        } else {
            return i + "";
        }
    }

    public static String speedUnitName() {
        return speedNames[ PrefFlags.values[1] ];
    }

    /**
     * Collects at most once per 5 s and returns whether it ran.
     */
    public static boolean tryGarbageCollect() {
        if (System.currentTimeMillis() - lastGcTime < 5000) return false;
        lastGcTime = System.currentTimeMillis();
        System.gc();
        return true;
    }
}
