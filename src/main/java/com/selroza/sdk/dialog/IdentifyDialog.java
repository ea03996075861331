/*
 * Real-name form dialog: onCreate inflates its layout and wires a cancel button and a submit
 * button. Submit trims both fields and calls identify on a background AsyncTask for the user name
 * held in WancmsSDKAppService.userinfo, then handles the answer on the main thread. Code 1 tells
 * the callback of success, and any other code toasts the service's message. setClickListener must
 * be called before either button is pressed, because both paths call the callback without a null
 * check.
 */
package com.selroza.sdk.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.IdentifyCallback;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;

/**
 * The real-name form: name and ID card number, sent to the account service for the signed-in
 * account.
 */
public class IdentifyDialog extends AlertDialog {
    private IdentifyCallback callback;

    public IdentifyDialog(Context context) {
        super(context);
    }

    public void setClickListener(IdentifyCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        setContentView(MResource.getIdByName(context, "layout", "ttw_dialog_identify"));
        final EditText realName = findViewById(MResource.getIdByName(context, "id", "et_real_name"));
        final EditText idCard = findViewById(MResource.getIdByName(context, "id", "et_id_card"));
        findViewById(MResource.getIdByName(context, "id", "tv_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.doCancel();
            }
        });
        findViewById(MResource.getIdByName(context, "id", "tv_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming turns input of only spaces into an empty string, and nothing here
                // checks the fields before the request.
                final String name = realName.getText().toString().trim();
                final String number = idCard.getText().toString().trim();
                // The network call runs in doInBackground off the main thread; onPostExecute
                // returns to the main thread before it touches the callback or shows a Toast.
                new AsyncTask<Void, Void, ResultCode>() {
                    @Override
                    protected ResultCode doInBackground(Void... params) {
                        // Reads the account name from the shared static session, so the host must
                        // fill userinfo before this dialog is shown.
                        return GetDataImpl.getInstance(context).identify(WancmsSDKAppService.userinfo.username, name, number);
                    }

                    @Override
                    protected void onPostExecute(ResultCode result) {
                        // Only code 1 counts as bound; the dialog does not dismiss itself here, so
                        // closing it is left to the callback.
                        if (result.code == 1) {
                            callback.onBindSuccess(true);
                        } else {
                            Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        });
    }
}
