/*
 * Turns a fired alarm broadcast into a visible notification. onReceive logs the incoming context
 * and intent, reads the "Title", "Detail" and "ID" extras, and builds an auto-cancelling
 * notification that opens the app when tapped. It then posts the notification under that ID. The
 * app's launcher icon is used as the small icon. The channel comes from localNotification's shared
 * default and is applied only on platform versions that have channels.
 */
package jp.co.elnotec.localnotify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        ArgumentDetailLogView(context, intent);

        String title = intent.getStringExtra( "Title" );
        String detail = intent.getStringExtra( "Detail" );
        // A missing "ID" extra falls back to 0, and notify replaces any notification already shown
        // under the same ID.
        Integer id = intent.getIntExtra( "ID" , 0 );
        String channelId = localNotification.defaultChannelId;
        Log.i("Unity", "ReceiveNotification:" + id );

		// Tapping the notification opens the app through its "derby:" URL scheme
		Intent startIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("derby:"));
		// Adding the package name as a category limits resolution to activities whose intent
		// filter declares that category.
		startIntent.addCategory(context.getPackageName());
		// The millisecond clock cast to int is the request code, so successive notifications get
		// separate pending intents instead of replacing one another.
		PendingIntent pending = PendingIntent.getActivity(
		        context, (int)System.currentTimeMillis(), startIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
        // The app's own info is needed for its icon; if it cannot be found, nothing is posted.
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        int iconId = applicationInfo.icon;
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(pending);
		builder.setTicker(title);
        builder.setSmallIcon(iconId);
		builder.setContentTitle(title);
		builder.setContentText(detail);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		// Requests the default sound, vibration and lights; on channel-based versions the
		// channel's settings take over.
		builder.setDefaults(Notification.DEFAULT_ALL);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Must happen before build(), which is when the channel is copied into the notification.
        setChannelId(builder, channelId);
		notificationManager.notify(id,builder.build());
	}

	private void setChannelId(NotificationCompat.Builder builder, String channelId) {
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	        builder.setChannelId(channelId);
        }
    }

    /**
     * Logs each context and intent field under the "Unity" tag; fields that are null are skipped
     * rather than printed.
     */
    private void ArgumentDetailLogView(Context context, Intent intent){
        if(context.getPackageName() != null){
            DetailLog("context.getPackageName()", context.getPackageName());
        }
        if(context.getApplicationContext() != null){
            DetailLog("context.getApplicationContext()", context.getApplicationContext().toString());
        }

        if(intent.getAction() != null){
            DetailLog("intent.getAction()", intent.getAction().toString());
        }
        if(intent.getData() != null){
            DetailLog("intent.getData()", intent.getData().toString());
        }
        if(intent.getDataString() != null){
            DetailLog("intent.getData()", intent.getDataString().toString());
        }
        if(intent.getPackage() != null){
            DetailLog("intent.getPackage()", intent.getPackage().toString());
        }
        if(intent.getScheme() != null){
            DetailLog("intent.getScheme()", intent.getScheme().toString());
        }
        if(intent.getType() != null){
            DetailLog("intent.getType()", intent.getType().toString());
        }
        if(intent.getCategories() != null){
            DetailLog("intent.getCategories()", intent.getCategories().toString());
        }
    }

    private void DetailLog(String valueName, String dataDetail){
        Log.i("Unity",   "NotificationReceiver argument " + valueName + " = " + dataDetail);
    }
}
