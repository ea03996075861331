/*
 * Polled by scanStream before each read; true ends scanning early.
 */
package mitanor.capture;

public interface StopCheck { boolean isStopped(); }
