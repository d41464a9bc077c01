package app.config;

import org.json.JSONException;

/**
 * A task that runs on AppContext's handler: it syncs when enabled and due, then again after the
 * fetch interval, or sooner after a failure, stepping through the retry intervals.
 */
public abstract class SyncTask implements Runnable {
    public final AppContext appContext;

    /**
     * When the last sync succeeded (ms), 0 if never.
     */
    public long lastConfigTime;

    /**
     * Failures in a row since the last success.
     */
    private int failures;

    public SyncTask(AppContext appContext) {
        this.appContext = appContext;
    }

    public abstract boolean syncConfig() throws JSONException;

    public abstract long getFetchInterval();

    public abstract String getName();

    public abstract long[] getRetryIntervals();

    public abstract boolean isEnabled();

    /**
     * Posts the task for when it is due: at once if it never ran or its interval has passed.
     */
    public void start() {
        // For example, lastConfigTime 0 gives a negative wait, so the task runs at once. A success
        // 10 minutes ago with a 60-minute interval waits 50 minutes.
        long wait = lastConfigTime + getFetchInterval() - System.currentTimeMillis();
        appContext.handler.postDelayed(this, Math.max(0L, wait));
    }

    @Override
    public void run() {
        // A disabled task is still rescheduled at the fetch interval, so enabling it later takes
        // effect on the next run.
        long next = getFetchInterval();
        if (isEnabled()) {
            boolean ok = false;
            try {
                ok = syncConfig();
            } catch (Throwable e) {
                Logger.log(getName() + " failed", e);
            }
            if (ok) {
                lastConfigTime = System.currentTimeMillis();
                failures = 0;
                next = getFetchInterval();
            } else {
                long[] retry = getRetryIntervals();
                // With SchedulePolicy's four steps, failures 1 to 4 wait 1, 3, 10 and 30 minutes.
                // The fifth waits the fetch interval and starts the steps over.
                if (retry != null && failures < retry.length) {
                    next = retry[failures];
                    failures++;
                } else {
                    failures = 0;
                }
            }
        }
        Logger.log(getName() + " next in " + next + " ms", null);
        // Each run posts the next one, so start() should be called once. A second call would add a
        // second loop on the handler.
        appContext.handler.postDelayed(this, next);
    }
}
