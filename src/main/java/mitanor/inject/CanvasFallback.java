package mitanor.inject;

/** H5 页面检测到 canvas 时的降级回调。 */
public interface CanvasFallback {
    /**
     * Runs on the main thread when H5Bridge posts it.
     */
    void onFallback();
}
