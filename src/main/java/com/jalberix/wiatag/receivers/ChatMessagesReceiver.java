/*
 * Turns a chat-message broadcast into a system notification while the chat screen is not visible.
 * The intent carries the id of a stored location entity, whose "text" parameter becomes the
 * notification body, or its coordinates when the text is missing or empty. Each notification
 * raises an unread counter in shared preferences, and clearUnreadChatCount resets that counter and
 * removes the notification; both use notification id 183.
 */
package com.jalberix.wiatag.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.gammagps.gammatag.R;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.ui.MainActivity;
import com.jalberix.wiatag.ui.chat.ChatController;

public class ChatMessagesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // While the chat screen is showing, nothing is posted and the unread counter is left
        // unchanged.
        if (!ChatController.Companion.isVisible()) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("com.jalberix.wiatag.CHAT_MESSAGE_ACTION")) {

                // A missing extra gives -1, which is passed to the lookup as is; if no entity is
                // found, nothing is shown.
                long locationEntityId = intent.getLongExtra("chat_location_entity_id", -1);

                LocationDatabase locationDatabase = LocationDatabase.getInstance(context);

                LocationEntity locationEntity = locationDatabase.findLocationById(locationEntityId);

                if (locationEntity != null) {

                    String text = locationEntity.getTextParameter("text");

                    if (text != null && !text.isEmpty()) {
                        showChatNotification(context, text);
                    }
                    else {
                        // The fallback body is built from raw coordinates, so latitude 54.5 and
                        // longitude 25.25 give "54.5; 25.25". An entity with neither text nor
                        // location produces no notification.
                        final Location location = locationEntity.getLocation();
                        if (location != null) {
                            showChatNotification(context,
                                    location.getLatitude() + "; " + location.getLongitude()
                            );
                        }
                    }
                }
            }
        }
    }

    private static void showChatNotification(final Context context, final String msg) {
        final Intent notificationIntent = new Intent(context, MainActivity.class);

        // The counter is raised before the notification is built, so it counts every message
        // shown, even though each new notification replaces the previous one under id 183.
        SharedPreferences sharedPreferences = context.getSharedPreferences("unread_chat_shared_prefs", Context.MODE_PRIVATE);
        int unreadChatCount = sharedPreferences.getInt("key_unread_chat_messages_count", 0); // Defaults to zero if key is not found
        sharedPreferences.edit().putInt("key_unread_chat_messages_count", unreadChatCount + 1).apply();

        // FLAG_UPDATE_CURRENT replaces the extras of any existing pending intent with request code
        // 183, so a tap always opens MainActivity with this extra.
        notificationIntent.putExtra("root_controller_extra", 1);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 183, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "chat_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setDefaults(7)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O, notifications need a registered channel, so "chat_channel" is created
        // before notify. Creating a channel that already exists does not undo changes the user
        // made to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            final String name = context.getString(R.string.app_name);

            final NotificationChannel chatChannel = new NotificationChannel("chat_channel", name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(chatChannel);
        }

        if (notificationManager != null) {
            // Because the id is fixed, a later chat message replaces the earlier notification
            // instead of stacking a new one.
            notificationManager.notify(183, notificationBuilder.build());
        }
    }

    /**
     * Resets the unread counter to zero and cancels the chat notification posted under the same id
     * 183.
     */
    public static void clearUnreadChatCount(final Context context) {
        context.getSharedPreferences("unread_chat_shared_prefs", Context.MODE_PRIVATE).edit().putInt("key_unread_chat_messages_count", 0).apply();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(183);
        }
    }
}
