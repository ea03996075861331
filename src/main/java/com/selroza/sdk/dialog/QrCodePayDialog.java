/*
 * Turns a pay string into a square QR bitmap and shows it in a dialog. The bitmap is built in
 * onCreate at 200 dp converted to pixels, and a close view dismisses the dialog. Every dismissal,
 * by the close view or otherwise, fires the OnCloseListener given to the constructor.
 */
package com.selroza.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.MResource;

/**
 * Shows the pay data as a QR code to scan with the pay app. Closing it tells the listener, which
 * then checks the order.
 */
public class QrCodePayDialog extends Dialog {
    private final String data;

    public interface OnCloseListener {
        void onDismiss();
    }

    public QrCodePayDialog(Context context, String data, final OnCloseListener listener) {
        super(context);
        this.data = data;
        // Hooking dismissal rather than the close button means back presses also reach the
        // listener.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        setContentView(MResource.getIdByName(context, "layout", "ttw_dialog_qr_code"));
        ImageView qrImage = findViewById(MResource.getIdByName(context, "id", "iv_qr_code"));
        qrImage.setImageBitmap(createQrCode(data, DimensionUtil.dip2px(context, 200)));
        findViewById(MResource.getIdByName(context, "id", "tv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Asks ZXing for a size-by-size BitMatrix, then copies it row by row into an ARGB pixel array;
     * set modules become black and the rest white.
     */
    static Bitmap createQrCode(String content, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Row-major indexing puts pixel (x, y) at y * size + x, so with size 400 the
                    // cell (3, 2) lands at index 803.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // A WriterException is rethrown unchecked, so a failed encode propagates out of
            // onCreate instead of leaving an empty image.
            throw new IllegalArgumentException("QR code of the pay data failed", e);
        }
    }
}
