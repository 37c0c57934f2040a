/*
 * Reads a QR code from the live camera or from a single gallery picture and hands the decoded text
 * back to the caller as an activity result. Both sources feed handleResult, which either shows the
 * text for confirmation or returns it at once, depending on a stored setting. While a result is on
 * screen, the back button acts as a rescan: it hides the result and resumes the camera preview.
 * The confirm button returns the displayed text. A caller starts the activity with launch and
 * reads the returned text with getResult.
 */
package com.jalberix.wiatag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gammagps.gammatag.R;
import com.google.zxing.Result;
import com.jalberix.picker.images.GalleryActivity;
import com.jalberix.qrfile.SizesScannerView;
import com.jalberix.wiatag.ui.login.LoginUtilsKt;
import com.jalberix.wiatag.util.UiMessages;
import com.jalberix.wiatag.util.barcode.QrDecodeTask;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.util.List;

public class QrReaderActivity
        extends Activity
        implements me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler {
    /**
     * The extra key is the fully qualified class name plus a suffix; getResult and every setResult
     * call here share it.
     */
    private static final String resultExtra = QrReaderActivity.class
            .getName()
            + ".extra_result";

    private SizesScannerView scannerView;
    private TextView titleView;
    private TextView resultText;
    private View resultContainer;
    private ImageView headerRightButton;
    private Dialog scanDialog;

    /**
     * The result goes back to the given Conductor controller under requestCode, and the caller
     * reads the text with getResult.
     */
    public static void launch(com.bluelinelabs.conductor.Controller host, int requestCode) {
        host.startActivityForResult(new Intent(host.getActivity(), QrReaderActivity.class), requestCode);
    }

    /**
     * data must be non-null; if the extra is absent, an error is logged and an empty string is
     * returned instead of null.
     */
    public static String getResult(Intent data) {
        if (data.hasExtra(resultExtra)) {
            return data.getStringExtra(resultExtra);
        } else {
            Log.e(QrReaderActivity.class.getSimpleName(),
                    "There is no result data");
            return "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        scannerView =
                (SizesScannerView) findViewById(R.id.scannerView);

        titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(R.string.send_qr);

        ImageView headerLeftButton = (ImageView) findViewById(R.id.header_left_button);
        headerLeftButton.setImageResource(R.drawable.ic_back);
        // While a scanned result is visible, back clears it and calls resumeCameraPreview so the
        // scanner delivers results again; otherwise it closes the activity without setting a
        // result.
        findViewById(R.id.header_left_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (resultContainer.getVisibility() == View.VISIBLE) {
                    resultContainer.setVisibility(View.GONE);
                    resultText.setText("");
                    scannerView.resumeCameraPreview(QrReaderActivity.this);
                    titleView.setText(R.string.send_qr);
                } else {
                    finish();
                }
            }
        });

        resultText =
                (TextView) findViewById(R.id.qr_code_result);
        resultContainer = findViewById(R.id.result_container);
        findViewById(R.id.qr_code_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns whatever text is displayed, which is the last value passed to
                // handleResult(Result).
                setResult(RESULT_OK, new Intent()
                        .putExtra(resultExtra, resultText.getText().toString()));
                finish();
            }
        });

        headerRightButton = (ImageView) findViewById(R.id.header_right_button);
        headerRightButton.setImageResource(R.drawable.ic_qr_gallery);
        headerRightButton.setVisibility(View.VISIBLE);
        // Opens the image picker in single-choice mode under request code 111, which
        // onActivityResult matches.
        headerRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gallery = new Intent(QrReaderActivity.this, GalleryActivity.class);
                gallery.putExtra("com.jalberix.picker.images.GalleryActivity.extra_is_single_choice", true);
                startActivityForResult(gallery, 111);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK goes on, so a cancelled pick is ignored.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            // Only the first path is decoded, which relies on the single-choice flag the picker
            // was started with.
            List<String> pictures =
                    GalleryActivity.Companion.parseResult(data);
            // Decoding runs off the UI thread with the scanner view's picture sizes;
            // DecodeResultListener receives the outcome.
            QrDecodeTask task = new QrDecodeTask(pictures.get(0),
                    scannerView.getPictureSizes());
            task.setCallback(new QrReaderActivity.DecodeResultListener());
            task.execute(new Context[]{this});
            // The progress dialog is kept in a field so the decode callback can dismiss it when
            // decoding ends.
            scanDialog =
                    LoginUtilsKt.showProgressDialog(QrReaderActivity.this, R.string.dialog_qr_scanning);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on every resume, before scannerView.startCamera(), and paired
        // with scannerView.stopCamera() in onPause().
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    /**
     * Both camera scans and gallery decodes end here. Boolean.valueOf is true only for "true" in
     * any case, so a missing or other value of the setting keeps the confirmation step.
     */
    @Override
    public void handleResult(Result result) {
        Log.v("TAG", result.getText());
        Log.v("TAG", result.getBarcodeFormat().toString());
        if (!Boolean.valueOf(
                SettingsStore.getSetting(this, "disable_send_qr_confirm")).booleanValue()) {
            resultContainer.setVisibility(View.VISIBLE);
            resultText.setText(result.getText());
            titleView.setText(R.string.qr_scanned);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(resultExtra, result.getText()));
            finish();
        }
    }

    /**
     * Closes the scanning dialog first, then shows a "not found" toast on a null result and leaves
     * the screen as it was, or passes a decoded result on to handleResult.
     */
    private class DecodeResultListener
            implements QrDecodeTask.ResultCallback {

        @Override
        public void onDecoded(Result result) {
            if (scanDialog != null) scanDialog.dismiss();
            if (result == null) {
                UiMessages.showToastResource(QrReaderActivity.this, R.string.error_qr_not_found);
                return;
            }
            handleResult(result);
        }


    }

}
