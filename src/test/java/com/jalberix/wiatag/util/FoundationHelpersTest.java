/*
 * Checks small helpers against the Robolectric application: how the location source is stored,
 * time, speed and distance formatting under the "measure" setting, photo sample size, posting and
 * cancelling a notification, and the mail intents. Each test resets statics first, so settings
 * written by one test do not reach the next.
 */
package com.jalberix.wiatag.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gammagps.gammatag.R;
import com.jalberix.wiatag.TestSupport;
import com.jalberix.wiatag.util.barcode.BitmapUtils;
import com.jalberix.wiatag.util.prefs.LocationSource;
import com.jalberix.wiatag.util.prefs.LocationSourceSettings;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoundationHelpersTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void locationSourceIsStoredAsItsCode() {
        // The enum is stored as the string "3" and read back as the int 3.
        LocationSourceSettings.setLocationSource(app, LocationSource.GPS_WIFI_AND_NETWORKS);
        assertEquals("3", SettingsStore.getSetting(app, "location_source"));
        assertEquals(3, LocationSourceSettings.getLocationSource(app));
    }

    @Test
    public void valuesAreFormattedInTheChosenUnits() {
        // The two times differ by 125,000 ms, which is 125 s or 2 min 5 s; 90,000,000 ms is 25 h,
        // shown as 1 d 1 h.
        assertEquals("2 min 5 s ago", AppUtils.formatTimeAgo(app, 1_125_000, 1_000_000));
        assertEquals("1 d 1 h ago", AppUtils.formatTimeAgo(app, 90_000_000, 0));
        SettingsStore.setSetting(app, "measure", "1");
        // The checks match 10 m/s: times 3.6 gives 36 under "1"; under "2" it is about 22.37 mph,
        // and 1000 m is about 3280.8 ft.
        assertTrue(AppUtils.formatSpeed(app, 10).contains("36"));
        SettingsStore.setSetting(app, "measure", "2");
        assertTrue(AppUtils.formatSpeed(app, 10).contains("22"));
        assertTrue(AppUtils.formatDistance(app, 1000).contains("3280"));
    }

    @Test
    public void photoSampleSizeLeavesAtLeastTheRequestedArea() {
        // each side is divided by the sample size: 12 MP at 2 leaves 3 MP, at 4 less than the 2 MP asked for
        assertEquals(2, BitmapUtils.calculateInSampleSize(4000, 3000, 1920, 1080));
    }

    @Test
    public void notificationIsShownAndCancelled() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id 17 is used to show the notification, look it up and cancel it.
        AppUtils.showNotification(17, app, "No connection");
        assertEquals("No connection", shadowOf(shadowOf(manager).getNotification(17)).getContentText());
        AppUtils.cancelNotification(17, app);
        // Cancelling by id leaves the manager with no notifications.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void emailOpensTheMailChooser() {
        // A started activity is needed so the intents it starts are recorded on its shadow.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.sendEmail(activity, "help@example.com");
        // sendEmail starts a chooser whose EXTRA_INTENT carries the actual mail intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The '@' is percent-encoded in the mailto URI.
        assertEquals("mailto:help%40example.com", mail.getDataString());
        // the logs mail names the app's version in its subject
        AppUtils.sendLogsByEmail(activity);
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is URI-encoded and followed by '&', so another query parameter comes after
        // it.
        assertTrue(mail.getDataString().contains("?subject=" + Uri.encode(app.getString(R.string.app_name) + ": 1.0") + "&"));
    }
}
