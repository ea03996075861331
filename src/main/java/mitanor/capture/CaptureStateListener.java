package mitanor.capture;

/** Notified on the main thread with the backend's auto-translate setting. */
public interface CaptureStateListener { void onEnabledChanged(boolean enabled); }
