/*
 * An AlertDialog with the given message and a single positive 确认 button whose click runs the
 * callback; closing it any other way never reaches the callback.
 */
package com.selroza.sdk.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows what a confirm-type order asks of the player; confirming tells the callback.
 */
public class ConfirmDialog extends AlertDialog {

    public interface ConfirmCallback {
        void onConfirm();
    }

    public ConfirmDialog(Context context, String message, final ConfirmCallback callback) {
        super(context);
        setMessage(message);
        setButton(BUTTON_POSITIVE, "确认", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Called without a null check, so the callback passed in must not be null.
                callback.onConfirm();
            }
        });
    }
}
