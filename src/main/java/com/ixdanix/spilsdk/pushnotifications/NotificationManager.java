/*
 * Shows, schedules, cancels and tracks the SDK's notifications, keeping its state in SDK storage
 * under two keys: a boolean "notificationStatus" that gates every show, and a JSON list
 * "notificationDataList" of notifications waiting for a tap. A remote payload goes through
 * processNotificationForShowing, which builds a SpilNotification and hands it to showNotification;
 * that method moves to the main thread, stores the notification and posts it. When
 * processNotificationData later runs with an Activity, it drains the stored list. Local
 * notifications are scheduled as AlarmManager broadcasts to NotificationScheduleReceiver, keyed by
 * request code.
 */
package com.ixdanix.spilsdk.pushnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.gson.reflect.TypeToken;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.models.notification.SpilNotification;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Has only static members and no instance state; everything kept between calls lives in SDK
 * storage, so calls made with different contexts see the same list and the same on/off switch.
 */
public class NotificationManager
{
    public static String TAG = "notificationManager";


    /**
     * Process the stored Notification Data
     *
     * @param context
     */
    public static void processNotificationData(Context context)
    {
        // For any other context nothing happens and the stored list stays for a later call; from
        // an Activity, the market intent below can be started without FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Activity)
        {
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Reads the list written by saveNotificationDataForProcessing; a missing key leaves
            // the empty list, so the loop does nothing and "[]" is written back.
            String notificationString = SpilSdk.getInstance(context).getStorageUtil().getString("notificationDataList", null);

            ArrayList<SpilNotification> notificationDataList = new ArrayList<SpilNotification>();

            if (notificationString != null)
            {
                Type type = new TypeToken<ArrayList<SpilNotification>>()
                {
                }.getType();

                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // SpilNotification objects rather than maps.
                notificationDataList = SpilSdk.getInstance(context).getGson().fromJson(notificationString, type);
            }

            // Iterate over a copy so processed notifications can be removed from the list
            for (SpilNotification notification : new ArrayList<SpilNotification>(notificationDataList))
            {
                //Tracking uniqueNotificationIdOpened
                if (notification.getUniqueNotificationId() != null)
                {
                    // Every stored notification with a tracking id is reported as opened with
                    // didLaunchApp set to true.
                    sendNotificationEvent(context, notification.getUniqueNotificationId(), "notificationOpened", true);
                }

                //Send reward straight away from here
                if (notification.getNotificationData() != null)
                {
                    // The reward payload is the notificationData JSON string stored by
                    // processNotificationForShowing for "reward" actions.
                    SpilSdk.getInstance(context).getRewardCallbacks().sendNotificationRewards(notification.getNotificationData());
                }

                //Send to Market if required
                if (notification.getDestination() != null)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + notification.getDestination()));
                    context.startActivity(intent);
                }

                // Cancels by the random id set in showNotification; the catch keeps one failure
                // from stopping the loop, so the remaining notifications are still processed and
                // the list is still saved.
                try
                {
                    notificationManager.cancel(notification.getId());
                }
                catch (Exception e)
                {
                    LoggingUtil.d("Could not cancel notification with id: " + notification.getId());
                }

                //Remove processed Notification from list
                notificationDataList.remove(notification);
            }

            //Save the list again
            SpilSdk.getInstance(context).getStorageUtil().putString("notificationDataList", SpilSdk.getInstance(context).getGson().toJson(notificationDataList));
        }
    }

    /**
     * Appends one notification to the stored JSON list with a read-modify-write on storage, for
     * processNotificationData to drain later; duplicates are kept, so each call adds exactly one
     * entry.
     */
    private static void saveNotificationDataForProcessing(Context context, SpilNotification notification)
    {
        String notificationString = SpilSdk.getInstance(context).getStorageUtil().getString("notificationDataList", null);

        ArrayList<SpilNotification> notificationDataList = new ArrayList<SpilNotification>();

        if (notificationString != null)
        {
            Type type = new TypeToken<ArrayList<SpilNotification>>()
            {
            }.getType();

            notificationDataList = SpilSdk.getInstance(context).getGson().fromJson(notificationString, type);
        }

        notificationDataList.add(notification);

        SpilSdk.getInstance(context).getStorageUtil().putString("notificationDataList", SpilSdk.getInstance(context).getGson().toJson(notificationDataList));
    }

    /**
     * Sends notification event to the backend for tracking
     *
     * @param context
     * @param uniqueNotificationID id of the notification
     * @param name                 e.g. notificationCreated, notificationReceived, notificationOpened
     * @param didLaunchApp         whether the app was launched; only sent with notificationOpened
     */
    public static void sendNotificationEvent(Context context, String uniqueNotificationID, String name, boolean didLaunchApp)
    {
        LoggingUtil.v("Called NotificationManager.sendNotificationEvent(Context context, String uniqueNotificationID, String name, boolean didLaunchApp)");
        Event event = new Event();
        event.setName(name);
        event.addCustomData("uniqueNotificationId", uniqueNotificationID);
        // didLaunchApp is attached only to "notificationOpened" events, and the flag is ignored
        // for any other name; a null name throws here.
        if (name.equals("notificationOpened"))
        {
            event.addCustomData("didLaunchApp", didLaunchApp);
        }
        SpilSdk.getInstance(context).trackEvent(event, null);
    }


    /**
     * Creates the intent broadcast to NotificationDismissedReceiver when the notification is dismissed
     *
     * @param context
     * @param id
     * @param uniqueNotificationID
     */
    private static PendingIntent createOnDismissedIntent(Context context, int id, String uniqueNotificationID)
    {
        // These extras let NotificationDismissedReceiver tell which notification was dismissed:
        // the posted id and the tracking id.
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("creationId", id);
        intent.putExtra("uniqueNotificationID", uniqueNotificationID);
        // The request code is the notification id, so each shown notification gets its own dismiss
        // broadcast; FLAG_UPDATE_CURRENT puts this notification's extras into an existing
        // PendingIntent with the same id.
        return PendingIntent.getBroadcast(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Actually shows the ready-made notification on the phone
     *
     * @param context
     * @param spilNotification
     */
    private static void showNotification(final Context context, final SpilNotification spilNotification)
    {
        LoggingUtil.v("Called NotificationManager.showNotificationSimple(final Context context, final String title, final String message, final String uniqueNotificationID)");
        // Nothing is shown or stored when notifications are disabled; the status defaults to
        // false, so enableNotifications must have been called first.
        if (checkNotificationStatus(context))
        {
            // The work is posted to the main looper, so the method returns before anything is
            // shown, and any exception inside is caught and printed there rather than reaching the
            // caller.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        //Random four-digit id for the notification
                        int notificationID = new Random().nextInt(8999) + 1000;

                        // nextInt(8999) gives 0..8998, so ids run from 1000 to 9998. The id is set
                        // before the dismiss intent is built and before storing, so the stored
                        // copy, the posted notification and the dismiss broadcast all carry the
                        // same id, which processNotificationData uses to cancel it.
                        spilNotification.setId(notificationID);

                        String packageName = context.getPackageName();

                        PackageManager pm = context.getPackageManager();
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        Resources resources = pm.getResourcesForApplication(applicationInfo);
                        int applicationIcon = applicationInfo.icon;
                        // getIdentifier returns 0 when the app has no drawable named
                        // notify_icon_small, and the app icon is then used as the small icon.
                        int smallIconIdentifier = context.getResources().getIdentifier("notify_icon_small", "drawable", context.getPackageName());
                        int smallIcon = (smallIconIdentifier != 0) ? smallIconIdentifier : applicationIcon;
                        // The large icon is decoded from the app icon through the app's own
                        // Resources, obtained from the PackageManager.
                        Bitmap largeIcon = BitmapFactory.decodeResource(resources, applicationIcon);

                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(context)
                                        .setSmallIcon(smallIcon)
                                        .setLargeIcon(largeIcon)
                                        .setContentTitle(spilNotification.getTitle())
                                        .setContentText(spilNotification.getMessage())
                                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                                        .setAutoCancel(true)
                                        .setLights(Color.GREEN, 300, 100)
                                        .setDeleteIntent(createOnDismissedIntent(context, spilNotification.getId(), spilNotification.getUniqueNotificationId()));

                        PackageManager manager = context.getPackageManager();
                        Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
                        // CLEAR_TOP together with SINGLE_TOP brings an already running launcher
                        // activity to the front instead of stacking a new copy.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        //Save this data so we can process it when the game comes back into the foreground.
                        saveNotificationDataForProcessing(context, spilNotification);

                        // Set the intent that will fire when the user taps the notification
                        PendingIntent pendingIntent;

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                        stackBuilder.addNextIntent(launchIntent);

                        // Request code 0 is used for every remote notification, so they share one
                        // PendingIntent; no per-notification extras are needed because each
                        // notification's data is already in storage.
                        pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationBuilder.setContentIntent(pendingIntent);

                        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // Posting with the id from setId lets a later cancel by that id remove
                        // this notification.
                        notificationManager.notify(spilNotification.getId(), notificationBuilder.build());

                        LoggingUtil.d("Show notification done!");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows a local notification using the request code as its id
     *
     * @param context
     * @param title
     * @param message
     * @param uniqueNotificationID
     * @param requestCode
     */
    public static void showLocalNotification(final Context context, final String title, final String message, final String uniqueNotificationID, final int requestCode)
    {
        // Uses the same gate and main-thread posting as showNotification, but the caller's request
        // code becomes the notification id and nothing is stored for processNotificationData.
        if (checkNotificationStatus(context))
        {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String packageName = context.getPackageName();

                        PackageManager pm = context.getPackageManager();
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        Resources resources = pm.getResourcesForApplication(applicationInfo);
                        int applicationIcon = applicationInfo.icon;
                        int smallIconIdentifier = context.getResources().getIdentifier("notify_icon_small", "drawable", context.getPackageName());
                        int smallIcon = (smallIconIdentifier != 0) ? smallIconIdentifier : applicationIcon;
                        Bitmap largeIcon = BitmapFactory.decodeResource(resources, applicationIcon);

                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(context)
                                        .setSmallIcon(smallIcon)
                                        .setLargeIcon(largeIcon)
                                        .setContentTitle(title)
                                        .setContentText(message)
                                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                                        .setAutoCancel(true)
                                        .setLights(Color.GREEN, 300, 100)
                                        .setDeleteIntent(createOnDismissedIntent(context, requestCode, uniqueNotificationID));

                        // Set PendingIntent
                        PendingIntent pendingIntent;

                        // When the app is already running, no content intent is set and tapping
                        // launches nothing; otherwise the launch intent carries
                        // uniqueNotificationID as an extra.
                        if (!SpilSdk.getInstance(context).isAppRunning())
                        {
                            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                            launchIntent.putExtra("uniqueNotificationID", uniqueNotificationID);

                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                            stackBuilder.addNextIntent(launchIntent);

                            // The request code keeps these PendingIntents apart, so with
                            // FLAG_UPDATE_CURRENT each local notification keeps its own
                            // uniqueNotificationID extra; two notifications with the same code
                            // share one PendingIntent and the later extra wins.
                            pendingIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
                            notificationBuilder.setContentIntent(pendingIntent);
                        }

                        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // Using requestCode as the id lets cancelLocalNotification remove the
                        // shown notification by the same number.
                        notificationManager.notify(requestCode, notificationBuilder.build());

                        LoggingUtil.d("Show local notification done!");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The actual scheduling happens here. Here is where the Alarm Manager is used with a specific request code.
     *
     * @param date
     * @param context
     * @param title
     * @param message
     * @param requestCode
     */
    public static void scheduleLocalNotification(Date date, Context context, String title, String message, int requestCode)
    {
        // A fresh random UUID is made for each schedule; it travels in the alarm's extras and in
        // the "notificationCreated" event.
        String notificationID = UUID.randomUUID().toString();
        // Request code 0 becomes 1 and any other value is kept, e.g. 0 → 1 and 5 → 5, so codes 0
        // and 1 address the same alarm.
        requestCode = (requestCode != 0) ? requestCode : requestCode + 1;

        Intent intent = new Intent(context, NotificationScheduleReceiver.class);
        intent.putExtra("notificationTitle", title);
        intent.putExtra("notificationMessage", message);
        intent.putExtra("notificationId", notificationID);
        intent.putExtra("notificationRequestCode", requestCode);

        // PendingIntents match by request code and component, not by extras, so scheduling again
        // with the same code updates the extras through FLAG_UPDATE_CURRENT, and AlarmManager.set
        // replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC takes wall-clock time from date and does not wake the device; a date already in the
        // past fires at once.
        am.set(AlarmManager.RTC, date.getTime(), pendingIntent);

        // The created event is sent as soon as the alarm is set, not when it fires.
        sendNotificationEvent(context, notificationID, "notificationCreated", false);
    }


    /**
     * Used to cancel a SPECIFIC Pending Scheduled Notification by cancelling the ALARM as well as the actual Notification itself
     *
     * @param context
     * @param requestCode
     */
    public static void cancelLocalNotification(Context context, int requestCode)
    {
        try
        {
            //Request code 0 is mapped to 1, as when scheduling
            requestCode = (requestCode == 0) ? requestCode + 1 : requestCode;

            // An intent with the same component and request code matches the scheduled
            // PendingIntent whatever its extras, so this finds the alarm to cancel; if no match
            // exists, FLAG_UPDATE_CURRENT creates one and cancelling it has no effect.
            PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, new Intent(context, NotificationScheduleReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (sender != null)
            {
                alarmManager.cancel(sender);
            }

            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The shown notification is cancelled by the same number that showLocalNotification
            // used as its id.
            notificationManager.cancel(requestCode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Disables notifications of the SDK.
     *
     * @param context
     */
    public static void disableNotifications(Context context)
    {
        LoggingUtil.v("Called NotificationManager.disableNotifications(Context context)");
        // Only the stored switch changes: notifications already shown and alarms already set
        // remain, and only later show calls are blocked.
        SpilSdk.getInstance(context).getStorageUtil().putBoolean("notificationStatus", false);
    }

    /**
     * Enable the SDK notifications.
     *
     * @param context
     */
    public static void enableNotifications(Context context)
    {
        LoggingUtil.v("Called NotificationManager.enableNotifications(Context context)");
        SpilSdk.getInstance(context).getStorageUtil().putBoolean("notificationStatus", true);
    }

    /**
     * Check if the notification status is enabled (true) or disabled/false
     *
     * @param context
     * @return true/false
     */
    public static boolean checkNotificationStatus(Context context)
    {
        LoggingUtil.v("Called NotificationManager.checkNotificationStatus(Context context)");
        // False is the default when the key was never written, so notifications stay off until
        // enableNotifications runs.
        return SpilSdk.getInstance(context).getStorageUtil().getBoolean("notificationStatus", false);
    }


    /**
     * Showing a typical normal Notification.
     *
     * @param context
     * @param jsonObject notification data
     */
    public static void processNotificationForShowing(Context context, JSONObject jsonObject)
    {
        LoggingUtil.v("Called NotificationManager.processNotificationForShowing(Context context, JSONObject jsonObject)");
        try
        {
            //Only process the notification if the game is not running in the FOREGROUND
            if (!SpilSdk.getInstance(context).isAppRunning())
            {
                // Missing fields become empty strings, so the notification and the tracking events
                // always get non-null values on this path.
                String title = jsonObject.has("title") ? jsonObject.getString("title") : "";
                String message = jsonObject.has("message") ? jsonObject.getString("message") : "";
                String uniqueNotificationID = jsonObject.has("uniqueNotificationID") ? jsonObject.getString("uniqueNotificationID") : "";

                SpilNotification spilNotification = new SpilNotification(title, message, uniqueNotificationID);

                if (jsonObject.has("action"))
                {
                    String action = jsonObject.getString("action");
                    // The action is lowercased and trimmed before matching, so " Reward " and
                    // "REWARD" both take the reward branch; unknown actions show a plain
                    // notification.
                    switch (action.toLowerCase().trim())
                    {
                        case "reward":
                            if (jsonObject.has("notificationData"))
                            {
                                JSONObject notificationDataObject = jsonObject.getJSONObject("notificationData");
                                // The reward data is kept as a JSON string so it survives storage
                                // and can be paid out by processNotificationData after the tap.
                                spilNotification.setNotificationData(notificationDataObject.toString());
                            }
                            showNotification(context, spilNotification);
                            break;
                        // The destination is kept with the notification, and the store opens on it
                        // when the game comes back.
                        case "crosspromotion":
                            if (jsonObject.has("destination"))
                            {
                                spilNotification.setDestination(jsonObject.getString("destination"));
                            }
                            showNotification(context, spilNotification);
                            break;
                        default:
                            showNotification(context, spilNotification);
                            break;
                    }
                }
                else
                {
                    showNotification(context, spilNotification);
                }

                // showNotification only posts work to the main thread, so this received event goes
                // out before the notification appears, and it is sent even when notifications are
                // disabled.
                sendNotificationEvent(context, uniqueNotificationID, "notificationReceived", false);
            }
            else
            {
                // While the app runs nothing is shown: the reward is paid at once and the
                // notification is tracked as both received and opened, with didLaunchApp false.
                LoggingUtil.d("ignored showing notification as the game is already running");
                String uniqueNotificationID = null;
                // The received event is sent only when an id is present, but the opened event
                // below is sent either way, with a null id when the payload has none.
                if (jsonObject.has("uniqueNotificationID"))
                {
                    uniqueNotificationID = jsonObject.getString("uniqueNotificationID");
                    sendNotificationEvent(context, uniqueNotificationID, "notificationReceived", false);
                }

                if (jsonObject.has("notificationData"))
                {
                    JSONObject notificationDataObject = jsonObject.getJSONObject("notificationData");
                    SpilSdk.getInstance(context).getRewardCallbacks().sendNotificationRewards(notificationDataObject.toString());
                }

                sendNotificationEvent(context, uniqueNotificationID, "notificationOpened", false);
            }

            //Reset the SDK context
            SpilSdk.resetContext();
        }
        catch (Exception e)
        {
            // A JSONException or any other failure is printed and dropped; events already sent
            // before it stay sent.
            e.printStackTrace();
        }
    }

    /**
     * Tracks a hidden notification as received without showing anything
     *
     * @param context
     * @param data    notification data
     */
    public static void processNotificationForHidden(Context context, JSONObject data)
    {
        try
        {

            // A hidden payload is never shown or stored; only a received event goes out, with an
            // empty id when the payload lacks one.
            if (data.has("uniqueNotificationID"))
            {
                //Send Notification Event "notificationReceived"
                sendNotificationEvent(context, data.getString("uniqueNotificationID"), "notificationReceived", false);
            }
            else
            {
                sendNotificationEvent(context, "", "notificationReceived", false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
