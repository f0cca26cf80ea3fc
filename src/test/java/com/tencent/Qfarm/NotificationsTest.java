/*
 * Covers the three notification paths. The local NotificationService is driven through its binder,
 * the remote NotificationService_Remote through its AIDL interface as another process would use
 * it, and AlarmReceiver is driven directly. Scheduled alarms are read from the shadow AlarmManager
 * and delivered with fire(). Posted notifications are read from the shadow NotificationManager.
 * Each test builds its own service, so alarms and notifications start empty.
 */
package com.tencent.Qfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Built per test instance, so each test reads the shadows of its own application's managers.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Delivers an alarm's broadcast as the system does, to the receiver that the manifest declares
     * for its explicit intent only (Robolectric's own delivery also hands it to receivers that a
     * service registered in code, which a device does not).
     */
    private void fire(ScheduledAlarm alarm) throws Exception {
        // The broadcast is taken from the intent saved in the alarm's PendingIntent. Exactly one
        // manifest receiver must resolve it. It is then instantiated by class name and its
        // onReceive is called directly.
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        List<ResolveInfo> declared = app.getPackageManager().queryBroadcastReceivers(sent, 0);
        assertEquals(1, declared.size());
        ((BroadcastReceiver) Class.forName(declared.get(0).activityInfo.name).newInstance()).onReceive(app, sent);
    }

    /**
     * The request code is what tells apart two PendingIntents for the same receiver. Equal codes
     * would make the second one replace the first.
     */
    private static int requestCode(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getRequestCode();
    }

    @Test
    public void alarmsOfTheLocalServiceBecomeNotificationsThatOpenTheGame() throws Exception {
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        NotificationService.NotificationBinder binder = (NotificationService.NotificationBinder) service.get().onBind(new Intent());
        // Taken before the adds, so each alarm must fall less than a second after now plus its
        // delay in milliseconds. For example, a delay of 60 gives about now + 60000.
        long now = System.currentTimeMillis();
        binder.addNotification(60, "Crops are ready", 1, "Farm");
        binder.addNotification(120, "Fruit is ripe", 1, "Orchard");

        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        assertEquals(AlarmManager.RTC, set.get(0).type);
        assertTrue(set.get(0).triggerAtTime - now - 60000 < 1000);
        assertTrue(set.get(1).triggerAtTime - now - 120000 < 1000);
        assertNotEquals(requestCode(set.get(0)), requestCode(set.get(1)));

        fire(set.get(0));
        fire(set.get(1));
        StatusBarNotification[] shown = posted.getActiveNotifications();
        assertEquals(2, shown.length);
        assertNotEquals(shown[0].getId(), shown[1].getId());
        // The smaller id is taken as the first added notification. Its title, text, small icon and
        // tap target are then checked, and the tap target must open GL_Project.
        Notification crops = posted.getNotification(Math.min(shown[0].getId(), shown[1].getId()));
        assertEquals("Farm", crops.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Crops are ready", crops.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, crops.getSmallIcon().getResId());
        assertEquals(GL_Project.class.getName(), shadowOf(crops.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cancellingClearsAlarmsAndNotificationsAndRestartsTheNumbering() throws Exception {
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        NotificationService.NotificationBinder binder = (NotificationService.NotificationBinder) service.get().onBind(new Intent());
        binder.addNotification(60, "Crops are ready", 1, "Farm");
        binder.addNotification(90, "Weeds grew", 1, "Farm");
        // Only the first alarm fires, so one notification is posted and the second alarm is still
        // pending when cancelled.
        fire(alarms.getScheduledAlarms().get(0));
        assertEquals(1, posted.size());

        // Cancelling removes both the pending alarm and the posted notification.
        binder.cancelAllNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, posted.size());

        // the renumbered alarm carries its own text, not that of the cancelled alarm 1
        binder.addNotification(60, "Fruit is ripe", 1, "Orchard");
        // After a cancel the numbering starts again at 1, the same code as the cancelled first
        // alarm. The text check below shows the new alarm's extras replaced the old ones.
        assertEquals(1, requestCode(alarms.getScheduledAlarms().get(0)));
        fire(alarms.getScheduledAlarms().get(0));
        assertEquals("Fruit is ripe", posted.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // Destroying the service clears alarms and notifications just as the explicit cancel does.
        service.destroy();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, posted.size());
    }

    @Test
    public void remoteServiceWorksThroughItsBinderInterface() throws Exception {
        // The stub is the remote service's binder, obtained in this process.
        final IBinder stub = Robolectric.buildService(NotificationService_Remote.class).create().get().onBind(new Intent());
        // A binder of another process: no local interface, so asInterface marshals through a Proxy.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        INotificationService service = INotificationService.Stub.asInterface(remote);
        service.startProcess();
        service.addNotification(60, "Crops are ready", 1, "Farm");

        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The remote service schedules RTC_WAKEUP alarms, whereas the local one uses RTC. It puts
        // title and body into the broadcast as extras.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Farm", sent.getStringExtra(NotificationService_Remote.ALERT_TITLE_NAME));
        assertEquals("Crops are ready", sent.getStringExtra(NotificationService_Remote.ALERT_BODY_NAME));
        fire(alarm);
        assertEquals("Crops are ready", posted.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        service.cancelAllNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, posted.size());
        // stopProcess kills this process's own pid, which the shadow records instead of ending the
        // test.
        service.stopProcess();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void receiverShowsNothingForOtherActionsOrMissingExtras() {
        AlarmReceiver receiver = new AlarmReceiver();
        // A foreign action is ignored even with a body extra. The right action is ignored without
        // its extras.
        receiver.onReceive(app, new Intent("com.tencent.Qfarm.OTHER").putExtra(NotificationService_Remote.ALERT_BODY_NAME, "x"));
        receiver.onReceive(app, new Intent(NotificationService_Remote.NOTIFI_ACTION));
        assertEquals(0, posted.size());
    }
}
