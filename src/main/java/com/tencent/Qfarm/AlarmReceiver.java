/*
 * Receives the farm alarm broadcast, takes the alert text and title from its extras, and posts a
 * system notification that opens GL_Project when tapped. onReceive filters on the action and hands
 * off to addNotification, which picks one of two builder paths by API level. A static counter
 * gives each notification a new id, so earlier ones stay on screen.
 */
package com.tencent.Qfarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver{
    
	private NotificationService_Remote ns;
	/**
	 * Static, so the count outlives a single receiver instance; ++id yields 1, 2, 3 and so on
	 * within a process, starting over when the process restarts.
	 */
	private static int id = 0;
	
	public void setNotificationService(NotificationService_Remote ns) {
		this.ns = ns;
		Log.d("AlarmReceiver", "setNotificationService");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if( intent != null && intent.getAction() != null && context != null ){
			if( intent.getAction().equals("com.tencent.Qfarm.NOTIFI_ACTION") ){
				try{
					// If the intent carries no extras, this is null and the catch below swallows
					// the resulting exception, so no notification is posted.
					Bundle extras = intent.getExtras();
					Object[] keys = extras.keySet().toArray();
					String alertBody = "";
					String alertAction = "";
					// Scans every key and keeps the two alert values; a key that is absent leaves
					// its string empty, and a non-string value is turned into text by toString().
					for(int i = 0; i < keys.length; i++ ){
						String key = keys[i].toString();
						if( key.equals("com.tencent.Qfarm.alertBody") ){
							alertBody = extras.get(key).toString();
						}
						if( key.equals("com.tencent.Qfarm.alertAction") ){
							alertAction = extras.get(key).toString();
						}
					}
					// Defaults to 0 when absent and is used only in the log line.
					int id_alarm = intent.getIntExtra("com.tencent.Qfarm.alertAlarmID", 0);
					Log.d("AlarmReceiver", "onReceive alarm id:" + id_alarm + alertBody);
					addNotification(context, alertBody, 1, alertAction);
				}catch (Exception e) {
				}
			}
		}
	}
	
	public void addNotification(Context c, String alertBody, int badgeNum, String alertAction){
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// API 11 to 15 take getNotification(), since Notification.Builder.build() arrived with API
		// 16 (JELLY_BEAN).
		if( currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB && currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
			Intent intent = new Intent(c, GL_Project.class);
			// Request code 0 and no flags, so every notification shares one PendingIntent that
			// launches GL_Project.
			PendingIntent pIntent = PendingIntent.getActivity(c, 0, intent, 0);
			
			Notification.Builder builder = new Notification.Builder(c)
			.setAutoCancel(true)
	        .setContentTitle(alertAction)
	        .setContentText(alertBody)
			.setContentIntent(pIntent)
	        .setSmallIcon(R.drawable.icon)
	        .setWhen(System.currentTimeMillis())
	        .setOngoing(false)
	        .setAutoCancel(true);
			Notification notification = builder.getNotification();
			NotificationManager nManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
			nManager.notify(++id, notification);
		} else {
			Intent intent = new Intent(c, GL_Project.class);
			PendingIntent pIntent = PendingIntent.getActivity(c, 0, intent, 0);

			Notification.Builder builder = new Notification.Builder(c);
			Notification noti = builder.setContentIntent(pIntent)
			        .setSmallIcon(R.drawable.icon)
			        .setTicker(alertBody)  /*Display message*/
			        .setWhen(System.currentTimeMillis())
			        .setAutoCancel(true)
			        .setContentTitle(alertAction)
			        .setContentText(alertBody)
			        .build();
			// Assignment replaces whatever flags the builder set, leaving only auto-cancel; the
			// next line adds the default sound on top of the existing defaults.
			noti.flags = Notification.FLAG_AUTO_CANCEL;
			noti.defaults |= Notification.DEFAULT_SOUND;

			NotificationManager nManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
			nManager.notify(++id, noti);
		}
		Log.d("AlarmReceiver", alertAction + ":" + alertBody);
	}
	
	
}
