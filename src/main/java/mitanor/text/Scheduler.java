/*
 * Delays a task; KeyFlushCache schedules its expiry checks through it.
 */
package mitanor.text;

public interface Scheduler {

        void postDelayed(Runnable r, long delayMs);
    }
