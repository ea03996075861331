/*
 * Time source that KeyFlushCache checks against its 400 ms lifetime.
 */
package mitanor.text;

public interface ClockSource {
        long now();
    }
