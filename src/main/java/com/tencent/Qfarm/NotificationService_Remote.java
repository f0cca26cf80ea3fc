/*
 * Does the same alarm and notification scheduling as NotificationService, exposed through an
 * INotificationService.Stub so clients can call it over Binder. addNotification sets an RTC_WAKEUP
 * alarm whose broadcast names AlarmReceiver explicitly. cancelAllNotification clears notifications
 * and each stored alarm, and stopProcess kills the process the service runs in. onDestroy calls
 * the same cancel path through the stub; unlike the local service, this one registers no receiver
 * itself.
 */
package com.tencent.Qfarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.TimerTask;
import java.util.Vector;

public class NotificationService_Remote extends Service {
    private Handler serviceHandler = null;
    private static NotificationManager nManager = null;
    public static final String NOTIFI_ACTION = "com.tencent.Qfarm.NOTIFI_ACTION";
    /**
     * NotificationService reuses these extra names for the texts and alarm id, but stores the
     * badge count under a different key.
     */
    public static final String ALERT_TITLE_NAME = "com.tencent.Qfarm.alertAction";
    public static final String ALERT_BODY_NAME = "com.tencent.Qfarm.alertBody";
    public static final String ALERT_BADGE_NAME = "com.tencent.Qfarm.alertBadgeNum";
    public static final String ALERT_ALARMID = "com.tencent.Qfarm.alertAlarmID";
    // 自动生成id
    private int id_alarm = 0;
    private AlarmReceiver alarmRec = new AlarmReceiver();
    private Vector<PendingIntent> alarmList = new Vector<>();

    /**
     * Computed once when the class loads, so it carries the PID of the process that loaded it.
     */
    public final static String TAG = NotificationService_Remote.class.getSimpleName() + ", PID="+android.os.Process.myPid();
    /**
     * 请求结束该服务所在的进程
     */
    public static void terminateProcess() {
        Log.d(TAG, "terminateProcess");
        // Killing its own PID ends the process at once without running onDestroy, so alarms
        // already handed to AlarmManager stay scheduled.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    /**
     * 创建时打印当前alarm数量
     */
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        Log.d(TAG, "had Alarm size:" + this.alarmList.size());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        //创建服务线程
        super.onStart(intent,startId);
        Log.d(TAG, "onStart");
        // Sleeps ten seconds on a new thread; nothing follows the sleep.
        new Thread(new Runnable(){
            public void run() {
                try {
                    // 模拟后台耗时任务
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("GL_Project", "NotificationService_Remote onStartCommand START_NOT_STICKY");
        // Service's default onStartCommand calls onStart; START_NOT_STICKY means the service is
        // not recreated after its process is killed.
        super.onStartCommand(intent, flags, startId);
            return START_NOT_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            // Called on the local stub object, so no Binder transaction takes place; the catch
            // only meets the declared RemoteException.
            stub.cancelAllNotification();
        } catch(RemoteException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        Log.d(TAG, "onDestroy()");
    }

    /**
     * 扩展的stub对象，包括通知和Alarm的添加和取消
     */
    private INotificationService.Stub stub = new INotificationService.Stub() {

        public void startProcess() throws RemoteException {


        }
        public void stopProcess() throws RemoteException {
            terminateProcess();

        }

        public void addNotification(int time,String alertBody,int badgeNumber,String alertAction) throws RemoteException {
            Intent led_Alarm = new Intent();
            // Names the receiver by package and class string rather than a Class object, so those
            // strings must match the receiver's real name.
            led_Alarm.setClassName("com.tencent.Qfarm", "com.tencent.Qfarm.AlarmReceiver");
            // add an id for the alarm;
            id_alarm++;
            led_Alarm.setAction(NOTIFI_ACTION);
            led_Alarm.setData(Uri.parse(""));

            // AlarmReceiver reads the texts under these namespaced names.
            led_Alarm.putExtra(ALERT_TITLE_NAME, alertAction);
            led_Alarm.putExtra(ALERT_BODY_NAME, alertBody);
            led_Alarm.putExtra(ALERT_BADGE_NAME,badgeNumber);
            led_Alarm.putExtra(ALERT_ALARMID,id_alarm);
            // pendingIntent
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(NotificationService_Remote.this,id_alarm, led_Alarm,PendingIntent.FLAG_UPDATE_CURRENT);
            long firstime = System.currentTimeMillis();
            AlarmManager am = (AlarmManager)NotificationService_Remote.this.getSystemService(ALARM_SERVICE);
            // RTC_WAKEUP wakes the device at the set time, time seconds from now (as a long in
            // milliseconds).
            am.set(AlarmManager.RTC_WAKEUP, time*1000L + firstime, mAlarmSender);

            // Kept so cancelAllAlarm can cancel it; only alarms set since the last cancel-all are
            // in the list.
            alarmList.add(mAlarmSender);
            Log.d("INotificationService.Stub", "set alarm! id:" + id_alarm + " time:" + time +
                                                "["+ alertBody + ":" + alertAction + "]");
        }

        public void cancelAllNotification() throws RemoteException {
            Log.d("INotificationService.Stub", "cancelAllNotification()");
            NotificationService_Remote.this.cancelNotifications();
            NotificationService_Remote.this.cancelAllAlarm();

        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind" + stub);

        // Each client gets this same stub, so all clients share one alarm list and one id counter.
        return stub;

    }


    private void cancelNotifications(){

            if (nManager == null) {
                nManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            }
            // Clears all of the app's notifications, not only those raised by these alarms.
            nManager.cancelAll();
            Log.d(TAG, "cancelAllNotification");
    }

    private void cancelAllAlarm(){
        for(int i=0;i< this.alarmList.size();i++){
            PendingIntent alarmIntent = this.alarmList.get(i);
            if(alarmIntent != null){
                AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                alarmManager.cancel(alarmIntent);
                Log.d(TAG, "cancel alarm id :" + this.alarmList.get(i));
            }
        }
        this.alarmList.clear();
        // Resetting to 0 makes the next alarm id 1.
        id_alarm = 0;

        Log.d(TAG, "cancel all alarm");
    }

    Handler handler  = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * 向handler发送消息
     */
    TimerTask task = new TimerTask(){
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }

    };

    public void removeAlarm(int index){
        Log.d(TAG, this.alarmList.toString());
        // Removes by list position, not by alarm id, and cancels that alarm with AlarmManager.
        ((AlarmManager)getSystemService(ALARM_SERVICE)).cancel(this.alarmList.remove(index));
        Log.d(TAG, this.alarmList.toString());
    }
}
