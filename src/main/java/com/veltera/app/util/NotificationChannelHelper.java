package com.veltera.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.veltera.app.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class for managing Android notification channels (API 26+).
 */
public class NotificationChannelHelper {

    /**
     * Sets the channel ID on a Notification (for Android 8.0+).
     * Uses reflection to avoid direct API calls on older devices.
     *
     * @param notification the notification
     * @param channelId the channel ID to set
     */
    public static void setNotificationChannelId(Notification notification, String channelId) {
        // A null notification is ignored, and any reflection failure is swallowed, so callers
        // never see an exception from this method.
        if (notification != null) {
            try {
                // Notification has no public setChannelId(String) (only Notification.Builder has),
                // so the id is written to its mChannelId field. Below API 26 the field is missing
                // and the notification is left unchanged.
                java.lang.reflect.Field channelField = Notification.class.getDeclaredField("mChannelId");
                channelField.setAccessible(true);
                channelField.set(notification, channelId);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Creates notification channels used by the app.
     * Only executes on Android 8.0+ devices.
     *
     * @param context application or activity context
     */
    public static void createNotificationChannels(android.content.Context context) {
        // Channels are only needed on Android 8.0+ (API 26)
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.O) {
            // Below API 26 the notification manager is never touched.
            return;
        }

        try {
            // Uses reflection to avoid static dependency on framework classes unavailable on older SDK files
            Object notificationManager = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

            // With no notification service there is nothing to register channels with.
            if (notificationManager == null) {
                return;
            }

            // Resolve classes via reflection
            Class<?> notificationManagerClass = notificationManager.getClass();
            // This throws on platforms without NotificationChannel. Because one outer catch covers
            // every step, any failure here or in a later channel also skips the channels after it.
            Class<?> channelClass = Class.forName("android.app.NotificationChannel");

            // Channel for messages
            createChannel(notificationManager, notificationManagerClass, channelClass,
                    "messages",
                    context.getString(R.string.notification_channel_messages),
                    NotificationManager.IMPORTANCE_DEFAULT);

            // Channel for downloads
            Object downloadChannel = createChannel(notificationManager, notificationManagerClass, channelClass,
                    "downloads",
                    context.getString(R.string.notification_channel_downloads),
                    NotificationManager.IMPORTANCE_LOW);
            // Disables sound and vibration for download channel
            silenceChannel(downloadChannel, channelClass);
            // Updates channel with new settings
            updateChannel(notificationManager, notificationManagerClass, channelClass, "downloads", downloadChannel);

            // Channel for installs
            createChannel(notificationManager, notificationManagerClass, channelClass,
                    "installs",
                    context.getString(R.string.notification_channel_install),
                    NotificationManager.IMPORTANCE_HIGH);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Creates a notification channel with specified properties.
     */
    private static Object createChannel(Object notificationManager, Class<?> notificationManagerClass,
                                        Class<?> channelClass, String id, String name, int importance)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException, java.lang.reflect.InvocationTargetException {
        // Create channel instance
        Object channel = channelClass.getConstructor(String.class, CharSequence.class, int.class)
                .newInstance(id, name, importance);

        // Disable badge on channel
        channelClass.getMethod("setShowBadge", boolean.class).invoke(channel, false);

        // Register channel with system
        notificationManagerClass.getMethod("createNotificationChannel", channelClass).invoke(notificationManager, channel);

        // The channel is returned already registered. Later changes to it only reach the system
        // through updateChannel.
        return channel;
    }

    /**
     * Silences a notification channel (disables sound and vibration).
     */
    private static void silenceChannel(Object channel, Class<?> channelClass) {
        // A null channel is ignored; createChannel itself either returns a channel or throws.
        if (channel == null) {
            return;
        }
        // Sound and vibration have separate try blocks, so failing to clear the sound still lets
        // vibration be disabled.
        try {
            Class<?> audioAttrClass = Class.forName("android.media.AudioAttributes");
            // A null Uri with null attributes gives the channel no sound.
            channelClass.getMethod("setSound", Uri.class, audioAttrClass).invoke(channel, null, null);
        } catch (Throwable ignored) {
        }
        try {
            channelClass.getMethod("enableVibration", boolean.class).invoke(channel, Boolean.FALSE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Updates an existing notification channel.
     */
    private static void updateChannel(Object notificationManager, Class<?> notificationManagerClass,
                                     Class<?> channelClass, String id, Object channel) {
        // Nothing to push when the channel is null.
        if (channel == null) {
            return;
        }
        try {
            // The downloads channel was registered before it was silenced, so this call is what
            // applies the silenced settings.
            notificationManagerClass.getMethod("updateNotificationChannel", String.class, channelClass)
                    .invoke(notificationManager, id, channel);
        } catch (Throwable ignored) {
        }
    }
}
