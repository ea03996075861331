/*
 * Maps engine types to bulk capture controllers, with every method synchronized on the registry.
 */
package mitanor.capture;

import mitanor.report.TermCollector;
import mitanor.text.TranslationManager;

import android.content.Context;

import com.gt.translate.engine.EngineType;

import java.util.EnumMap;

public final class EngineRegistry {
    public final EnumMap<EngineType, BulkCaptureController> engines = new EnumMap<>(EngineType.class);

    public EngineRegistry(Context app, TermCollector collector, TranslationManager runtimeTranslation) {
        register(new BulkCaptureController(app, collector, runtimeTranslation));
    }
    /**
     * Always stores under UNITY whatever the controller is, so a later register replaces the one
     * added by the constructor.
     */
    public final synchronized void register(BulkCaptureController e) { engines.put(EngineType.UNITY, e); }
    /**
     * A null type, or any type other than UNITY, yields null.
     */
    public final synchronized BulkCaptureController getEngine(EngineType type) { return type == null ? null : engines.get(type); }
    public final synchronized void stopAllCaptures() {
        for (BulkCaptureController e : engines.values()) e.setEnabled(false);
    }
}
