package com.jalberix.wiatag;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gammagps.gammatag.R;
import com.jalberix.wiatag.ui.dashboard.SendHelper;
import com.jalberix.wiatag.util.prefs.SettingsStore;

/**
 * Takes the NFC tag that MainActivity's foreground dispatch (or the NFC intent filter) delivers and sends
 * its id, as upper-case hex, through SendHelper.sendNfc. Unless disable_send_nfc_confirm is "true", the id
 * is shown first and sent from send_nfc_submit.
 */
public class NfcActivity extends Activity {
    private TextView tagValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);
        tagValue = (TextView) findViewById(R.id.nfc_tag_value);
        findViewById(R.id.send_nfc_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send(tagValue.getText().toString());
            }
        });
        handleTag(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleTag(intent);
    }

    private void handleTag(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            finish();
            return;
        }
        StringBuilder contents = new StringBuilder();
        for (byte b : tag.getId()) {
            contents.append(String.format("%02X", b));
        }
        if (Boolean.valueOf(SettingsStore.getSetting(this, "disable_send_nfc_confirm"))) {
            send(contents.toString());
        } else {
            tagValue.setText(contents);
        }
    }

    private void send(String contents) {
        // The result notification is posted after this screen has closed.
        SendHelper.sendNfc(getApplicationContext(), new Handler(Looper.getMainLooper()), contents);
        finish();
    }
}
