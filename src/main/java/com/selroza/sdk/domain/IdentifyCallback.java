package com.selroza.sdk.domain;

/**
 * Answers of the real-name form.
 */
public interface IdentifyCallback {
    void doCancel();

    void onBindSuccess(boolean isVic);
}
