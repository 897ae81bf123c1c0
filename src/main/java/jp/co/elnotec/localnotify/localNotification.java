/*
 * Schedules and cancels one-shot alarms that broadcast a title, text and ID to
 * NotificationReceiver when they fire, and creates the notification channel that receiver posts
 * to. Every method reaches the context through UnityPlayer.currentActivity, so a current activity
 * must exist. Static fields share the channel settings with the receiver and remember the most
 * recently scheduled alarm for cancelNotification. On API 26 and later, createChannel needs to run
 * before an alarm fires, or the posted notification has no channel.
 */
package jp.co.elnotec.localnotify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class localNotification {
    public Activity activity;
    /**
     * -1 means nothing is pending; only the latest ID is kept, so earlier alarms cannot be
     * cancelled from here.
     */
    public static int lastNotificationId = -1;
    public static String defaultChannelId = "pzdb_recovery_channel";
    public static String defaultChannelText = "回復通知";

    public void createChannel(){
        // 26 is the first API level with notification channels; creating an existing channel again
        // is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                defaultChannelId,
                defaultChannelText,
                NotificationManager.IMPORTANCE_DEFAULT);

            channel.enableLights(true);
            channel.setLightColor(Color.WHITE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
            Log.i("Unity", "created channel.");
        }
    }

    public void sendNotification( String title, String dtail, int sec ){
        // Math.random() is in [0, 1), so the result ranges from 1 to 10000; for example 0.42317
        // gives 4231 + 1 = 4232.
        int id = (int)(Math.random() * 10000 ) + 1;
        activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        Intent intent = new Intent( context, NotificationReceiver.class );
        Log.i("Unity", "localNotification UnityPlayer.currentActivity Context.PackageName = " + context.getPackageName());

        intent.putExtra( "Title", title );
        intent.putExtra( "Detail", dtail );
        intent.putExtra( "ID", id );

        Log.i("Unity", "CreateAlarm" );
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis( System.currentTimeMillis() );
        // sec is an offset from now, so 60 fires a minute later; a time already past fires at
        // once.
        calendar.add( Calendar.SECOND, sec );
        // The ID doubles as request code, giving each alarm its own PendingIntent that
        // cancelNotification can later match.
        PendingIntent pending = PendingIntent.getBroadcast(
                context, id, intent,
                PendingIntent.FLAG_CANCEL_CURRENT );
        AlarmManager alarmManager = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );

        Log.i("Unity", "SendNotificationStart:" + String.valueOf(id) );
        // From KITKAT on, set() may be delayed and batched, so setExact keeps the requested time.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ) {
            alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    pending );
        }else{
            alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    pending );
        }

        lastNotificationId = id;
    }

    public void cancelNotification(){
        if(lastNotificationId == -1){
            Log.i("Unity", "Setting Notification is nothing");
        }else{
            Context c = UnityPlayer.currentActivity.getApplicationContext();
            Intent i = new Intent( c, NotificationReceiver.class );
            // Intent matching ignores extras, so a bare intent with the same receiver and request
            // code identifies the scheduled alarm.
            PendingIntent pending = PendingIntent.getBroadcast(
                    c, lastNotificationId, i,
                    PendingIntent.FLAG_CANCEL_CURRENT );
            AlarmManager alarmManager = (AlarmManager)c.getSystemService( Context.ALARM_SERVICE );

            Log.i("Unity", "SendNotificationCancel:" + String.valueOf(lastNotificationId) );
            alarmManager.cancel(pending);

            lastNotificationId = -1;
        }
    }
}
