package app.config;

/**
 * Waits before a sync is tried again after a failure: the first failure waits the first step, the
 * next the second, and so on.
 */
public class SchedulePolicy {
    /**
     * 1, 3, 10 and 30 minutes. After the fourth failure in a row the normal fetch interval is used
     * again.
     */
    public static final long[] retryIntervals = new long[]{60000L, 180000L, 600000L, 1800000L};
}
