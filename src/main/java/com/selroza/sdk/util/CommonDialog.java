/*
 * Wraps one Dialog in a chainable builder. setContentView both sets the layout and shows the
 * dialog, so it must come first. The setText, setVisibility and setOnClickListener calls after it
 * look views up in that layout by id. Click listeners receive the wrapper, so they can call
 * cancel.
 */
package com.selroza.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A dialog built by chained calls: with(context).setContentView(layout) shows it, and the
 * calls after fill or hide its views by id.
 */
public class CommonDialog {
    private final Dialog dialog;

    public interface OnClickListener {
        void onClick(CommonDialog dialog, View widget);
    }

    private CommonDialog(Context context) {
        dialog = new Dialog(context);
    }

    public static CommonDialog with(Context context) {
        return new CommonDialog(context);
    }

    public CommonDialog setContentView(int layoutId) {
        dialog.setContentView(layoutId);
        dialog.show();
        return this;
    }

    /**
     * The id must exist in the layout and name a TextView; otherwise the null lookup or the cast
     * throws.
     */
    public CommonDialog setText(int viewId, CharSequence text) {
        ((TextView) dialog.findViewById(viewId)).setText(text);
        return this;
    }

    public CommonDialog setVisibility(int viewId, int visibility) {
        dialog.findViewById(viewId).setVisibility(visibility);
        return this;
    }

    public CommonDialog setOnClickListener(int viewId, final OnClickListener listener) {
        dialog.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over the wrapper, not the raw Dialog, so handlers close it with cancel().
                listener.onClick(CommonDialog.this, v);
            }
        });
        return this;
    }

    public void cancel() {
        dialog.cancel();
    }
}
