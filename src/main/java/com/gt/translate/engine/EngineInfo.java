package com.gt.translate.engine;

import java.util.ArrayList;
import java.util.List;

/** What is known of the game's engine and how its text is translated. */
public final class EngineInfo {
    public enum SupportLevel { UNKNOWN, FULL, PARTIAL, OCR_ONLY }

    public EngineType engineType = EngineType.UNKNOWN;
    public String engineVersion = "";
    public SupportLevel supportLevel = SupportLevel.UNKNOWN;
    public String selectedStrategy = "";
    public String fallbackReason = "";
    public final List<String> runtimeFeatures = new ArrayList<>();
}
