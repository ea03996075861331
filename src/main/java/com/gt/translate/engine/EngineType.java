package com.gt.translate.engine;

/** The game's rendering engine, as far as it has been detected. */
public enum EngineType {
    UNKNOWN, ANDROID_VIEW, UNITY, COCOS, EGRET, H5_DOM, H5_CANVAS
}
