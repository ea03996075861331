/*
 * Stores itself as mContext in onCreate and creates one non-cancelable progress dialog on first
 * use, reusing it across showDialog calls with only the message changed.
 */
package com.selroza.sdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of the SDK's screens: keeps the context and one loading dialog.
 */
public class BaseActivity extends Activity {
    protected Context mContext;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext stays null until this runs, so subclasses use it only after calling
        // super.onCreate.
        mContext = this;
    }

    public void showDialog(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            // Non-cancelable, so back does not close it; it stays until dismissDialog is called.
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    public void dismissDialog() {
        // Does nothing when no dialog was ever created or it is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
