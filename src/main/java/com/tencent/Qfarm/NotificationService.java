/*
 * A bound, in-process service that schedules local alarms, which broadcast to AlarmReceiver, and
 * can cancel them all at once. Clients bind to get a NotificationBinder. addNotification builds a
 * broadcast PendingIntent with the alert texts and a per-service id, sets an RTC alarm and keeps
 * the PendingIntent in alarmList. cancelAllNotification clears posted notifications, cancels each
 * stored alarm and restarts the ids. onDestroy runs it before unregistering the receiver that
 * onCreate registered.
 */
package com.tencent.Qfarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.TimerTask;
import java.util.Vector;

public class NotificationService extends Service {
    public static final String TAG = "NotificationService";
    public static final String NOTIFI_ACTION = "com.tencent.Qfarm.NOTIFI_ACTION";
    private NotificationBinder mBinder = new NotificationBinder();
    /**
     * Static and fetched on the first cancel, so it is shared by all instances of this service.
     */
    private static NotificationManager nManager = null;
    // 自动生成id
    private int id_alarm = 0;
    private AlarmReceiver alarmRec = new AlarmReceiver();
    /**
     * Holds each PendingIntent set since the last cancel-all; removeAlarm takes a position in this
     * list, not an id.
     */
    private Vector<PendingIntent> alarmList = new Vector<>();

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    // 向handler发送消息
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        Log.d(TAG, "onBind() executed");
        return mBinder;
    }

    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy; the two must stay paired, since
        // unregistering a receiver that is not registered throws.
        this.registerReceiver(this.alarmRec, new IntentFilter(NOTIFI_ACTION));
        Log.d(TAG, "onCreate()");
        Log.d(TAG, "had Alarm size:" + this.alarmList.size());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "onStart");
        // Sleeps three seconds on a new thread and logs; the service does no other work on start.
        new Thread(new Runnable(){
            public void run() {
                try {
                    // 模拟后台耗时任务
                    Thread.sleep(3000);
                    Log.d(TAG, "Thread run");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void onDestroy() {
        super.onDestroy();
        // 清除通知和定时器
        mBinder.cancelAllNotification();
        this.unregisterReceiver(this.alarmRec);
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("GL_Project", "NotificationService onStartCommand START_NOT_STICKY");
        // Service's default onStartCommand calls onStart, so the start thread runs from here;
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        super.onStartCommand(intent, flags, startId);
            return START_NOT_STICKY;
    }

    private void cancelNotifications(){



            if (nManager == null) {
                nManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            }
            // cancelAll clears every notification this app has posted, not only those raised by
            // these alarms.
            nManager.cancelAll();
            Log.d(TAG, "cancelAllNotification");


    }

    private void cancelAllAlarm(){
        for(int i=0;i< this.alarmList.size();i++){
            PendingIntent alarmIntent = this.alarmList.get(i);
            if(alarmIntent != null){
                // Each stored alarm is cancelled through its PendingIntent; null entries are
                // skipped.
                AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                alarmManager.cancel(alarmIntent);
                Log.d(TAG, "cancel alarm id :" + this.alarmList.get(i));
            }
        }
        this.alarmList.clear();
        // Ids restart at 1 after this, so new alarms reuse the request codes of cancelled ones.
        id_alarm = 0;

        Log.d(TAG, "cancel all alarm");
    }

    public void removeAlarm(int index){
        Log.d(TAG, this.alarmList.toString());
        // Removes by list position, not by id_alarm. An out-of-range index throws. The removed
        // alarm is cancelled with the alarm service too, as cancel-all would have done.
        ((AlarmManager)getSystemService(ALARM_SERVICE)).cancel(this.alarmList.remove(index));
        Log.d(TAG, this.alarmList.toString());
    }

    class NotificationBinder extends Binder {
        public void addNotification(int time,String alertBody,int badgeNumber,String alertAction){
            // Each call takes the next id, which is both the request code of the PendingIntent and
            // the alarm id extra. Starting from 0, the first two adds use ids 1 and 2 and the next
            // uses 3.
            Intent led_Alarm = new Intent();
            led_Alarm.setClass(getApplicationContext(), AlarmReceiver.class);
            // add an id for the alarm;
            id_alarm++;
            led_Alarm.setAction(NOTIFI_ACTION);
            led_Alarm.putExtra(NotificationService_Remote.ALERT_BODY_NAME, alertBody);
            led_Alarm.putExtra(NotificationService_Remote.ALERT_TITLE_NAME, alertAction);
            led_Alarm.putExtra("badgeNum",badgeNumber);
            led_Alarm.putExtra(NotificationService_Remote.ALERT_ALARMID,id_alarm);
            // pendingIntent; ids restart after a cancel-all, so the extras of a reused request
            // code are replaced with this alarm's.
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(NotificationService.this,id_alarm, led_Alarm,PendingIntent.FLAG_UPDATE_CURRENT);
            // Example: time 60 set at wall-clock T fires at T + 60000 ms; the 1000L keeps a time
            // of 3,000,000 seconds from overflowing int.
            long firstime = System.currentTimeMillis();
            AlarmManager am = (AlarmManager)NotificationService.this.getSystemService(ALARM_SERVICE);
            // time is in seconds from now, turned into milliseconds as a long. RTC does not wake
            // the device; the alarm is delivered at the next wake.
            am.set(AlarmManager.RTC, time*1000L + firstime, mAlarmSender);
            alarmList.add(mAlarmSender);
            Log.d("NotificationBinder", "addNotification" + time + alertBody + ":" + alertAction);
        }

        public void cancelAllNotification(){
            // Notifications are cleared before alarms are cancelled; both steps run on the owning
            // service.
            NotificationService.this.cancelNotifications();
            NotificationService.this.cancelAllAlarm();
        }
    }
}
