/*
 * Owns the app's two notification slots, one for the download service and one for primary alerts,
 * each with its own id and channel. init must run first: it stores the application context and
 * manager, picks the ids, names the channels after the package and creates them on Android O and
 * later. Until then every show and hide call does nothing because the manager is null. Showing
 * goes through one helper that drops notifications when the user has turned them off, on Android N
 * and later.
 */
package com.galnefen.ane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

/**
 * Manages package wide notifications.
 */
public final class NotificationsHelper {
    private static NotificationManager mNotificationManager;
    /**
     * Makes init run once, so later calls keep the first ids and channels.
     */
    private static boolean isInit = false;
    private static Context mContext;
    /**
     * These ids and channel names are only valid after init; before it the ids are 0 and the
     * strings null.
     */
    public static int SERVICE_NOTIFICATION_ID;
    public static int PRIMARY_NOTIFICATION_ID;
    public static String SERVICE_NOTIFICATION_CHANNEL_ID;
    public static String PRIMARY_NOTIFICATION_CHANNEL_ID;
    public static String NOTIFICATION_CHANNEL_DESCRIPTION;

    public static void init(Context ctx) {
        if (!isInit) {
            // The application context is kept rather than the caller's, so the static field does
            // not hold an activity.
            mContext = ctx.getApplicationContext();
            // nextInt(1600) yields 0 to 1599, so the service id falls in 100 to 1699 and the
            // primary id, one higher, in 101 to 1700.
            SERVICE_NOTIFICATION_ID = new Random().nextInt(1600) + 100;
            PRIMARY_NOTIFICATION_ID = SERVICE_NOTIFICATION_ID + 1;
            SERVICE_NOTIFICATION_CHANNEL_ID = ctx.getPackageName() + "_service";
            PRIMARY_NOTIFICATION_CHANNEL_ID = ctx.getPackageName() + "_primary";
            NOTIFICATION_CHANNEL_DESCRIPTION = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString() + " Alerts";
            mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Must come after the manager and channel ids are set, since channel creation reads
            // them.
            createNotificationChannels();
            isInit = true;
        }
    }

    public static void showServiceNotification(Notification notification) {
        showNotification(SERVICE_NOTIFICATION_ID, notification);
    }

    public static void hideServiceNotifications() {
        if (mNotificationManager != null)
            mNotificationManager.cancel(SERVICE_NOTIFICATION_ID);
    }

    public static void showPrimaryNotification(Notification notification) {
        showNotification(PRIMARY_NOTIFICATION_ID, notification);
    }

    public static void hidePrimaryNotifications() {
        if (mNotificationManager != null)
            mNotificationManager.cancel(PRIMARY_NOTIFICATION_ID);
    }

    public static void hideAllNotifications() {
        if (mNotificationManager != null)
            mNotificationManager.cancelAll();
    }

    /**
     * Adds a free tag that HttpDownloadService uses to remember which stage its notification
     * builder is at.
     */
    static class NotificationBuilder extends NotificationCompat.Builder {
        private Object tag;

        public NotificationBuilder(Context context, String channelId) {
            super(context, channelId);
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }
    }

    private static void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;

            NotificationChannel serviceChannel = mNotificationManager.getNotificationChannel(SERVICE_NOTIFICATION_CHANNEL_ID);
            // A channel is only created when absent, so one left from an earlier run keeps its
            // existing settings.
            if (serviceChannel == null) {
                channel = new NotificationChannel(SERVICE_NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_DESCRIPTION,
                        NotificationManager.IMPORTANCE_LOW);
                channel.setLightColor(Color.TRANSPARENT);
                // Secret visibility keeps the download notification off the lock screen entirely.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

                mNotificationManager.createNotificationChannel(channel);
                Logger.Write("NotificationManager", "service channel with id- " + SERVICE_NOTIFICATION_CHANNEL_ID + " created.");
            }

            NotificationChannel primaryChannel = mNotificationManager.getNotificationChannel(PRIMARY_NOTIFICATION_CHANNEL_ID);
            if (primaryChannel == null) {
                channel = new NotificationChannel(PRIMARY_NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_DESCRIPTION,
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                // The pattern alternates off and on durations in milliseconds: wait 500, vibrate
                // 500.
                channel.setVibrationPattern(new long[]{500, 500});
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                mNotificationManager.createNotificationChannel(channel);
                Logger.Write("NotificationManager", "primary channel with id- " + PRIMARY_NOTIFICATION_CHANNEL_ID + " created.");
            }
        }
    }

    private static void showNotification(int id, Notification notification) {
        if (mNotificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N, notifications are dropped silently when the user has disabled
                // them for the app.
                if (mNotificationManager.areNotificationsEnabled()) {
                    mNotificationManager.notify(id, notification);
                }
            } else {
                mNotificationManager.notify(id, notification);
            }
        }
    }
}
