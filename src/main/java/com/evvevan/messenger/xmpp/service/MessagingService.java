/*
 * Keeps online accounts connected from a background Android service. On creation it starts a
 * delayed connect task and listens for connectivity changes, connecting or disconnecting accounts
 * as the network comes and goes. Every non-null start command re-arms a wakeup alarm that sends a
 * RESTART intent about once a minute. STOP clears needToRestart, cancels that alarm and stops the
 * service. Otherwise onDestroy re-arms the alarm, so the system brings the service back.
 */
package com.evvevan.messenger.xmpp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Utils;

import javax.annotation.Nonnull;

public final class MessagingService extends Service {

    /**
     * One minute in milliseconds; used both as the first alarm delay and as the repeat interval.
     */
    private static final long RESTART_TIME_OFFSET = 60 * 1000;
    /**
     * Ten seconds in milliseconds, waited before the first connect after the service is created.
     */
    private static final long APP_LAUNCH_TASK_DELAY = 10000;

    private static final String BASE = MessagingService.class.getCanonicalName();

    private ConnectivityReceiver connectivityReceiver;

    /**
     * Only a STOP command sets this to false; while it stays true, onDestroy schedules a restart.
     */
    private boolean needToRestart = true;

    public static void start(@Nonnull Context context) {
        context.startService(new Intent(context, MessagingService.class)
                .setAction(Action.START));
    }

    public static void stop(@Nonnull Context context) {
        // STOP goes through startService as well, so a service that is not running is created
        // first, running onCreate, and only then stopped.
        context.startService(new Intent(context, MessagingService.class)
                .setAction(Action.STOP));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.v("onCreate");

        startAppLaunchTask();
        registerConnectivityReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.v("onStartCommand " + intent);

        // A sticky restart by the system can deliver a null intent; in that case no alarm is set
        // and no action runs.
        if (intent != null) {
            // Every non-null command pushes the restart alarm one minute ahead; STOP then cancels it.
            restartService(true);

            final String action = intent.getAction();
            if (Action.STOP.equals(action)) {
                // Set before stopSelf so that the onDestroy that follows does not schedule another
                // restart.
                this.needToRestart = false;
                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getService(this, 0,
                        new Intent(getApplicationContext(), MessagingService.class).setAction(Action.RESTART), 0));
                stopSelf();
            } else if (Action.RESTART.equals(action)) {
                // Only RESTART intents sent by this service's own alarm carry this extra. Alarms
                // armed from onStartCommand carry true and trigger a reconnect when online; the
                // alarm armed from onDestroy carries false and only re-creates the service, and
                // onCreate then connects.
                final boolean isReconnecting = intent.getBooleanExtra(Extra.IS_RECONNECTING, false);
                if(isReconnecting && Utils.hasInternetConnection()) {
                    Accounts.connectOnlineAccounts();
                }
            }
        }

        // START_STICKY asks the system to re-create the service after it is killed, possibly with
        // a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (this.needToRestart) {
            // Scheduled before teardown, so the restart alarm exists even if disconnecting
            // accounts below fails.
            restartService(false);
        }
        super.onDestroy();
        L.v("onDestroy");

        // Disconnection happens on every destroy, including a STOP, so accounts do not stay
        // connected without the service.
        Accounts.disconnectOnlineAccounts();
        unregisterConnectivityReceiver();
    }

    /**
     * Launches task which connects online accounts after a delay.
     */
    private void startAppLaunchTask() {
        // A plain thread, not tied to the service lifecycle; it still connects after the delay
        // even if the service was destroyed in the meantime.
        new Thread(new AppLaunchTask()).start();
    }

    private void registerConnectivityReceiver() {
        this.connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(this.connectivityReceiver, intentFilter);
    }

    private void unregisterConnectivityReceiver() {
        // Relies on registerConnectivityReceiver having run in onCreate; otherwise the field is
        // null and unregistering fails.
        unregisterReceiver(this.connectivityReceiver);
    }

    private void restartService(boolean isReconnecting) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), MessagingService.class);
        restartServiceIntent.setAction(Action.RESTART);
        restartServiceIntent.putExtra(Extra.IS_RECONNECTING, isReconnecting);

        // Same intent and request code 0 give the same PendingIntent, its extra updated, so cancel
        // removes the alarm set by an earlier call.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 0, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Clears any earlier alarm for this PendingIntent before scheduling, so repeated commands
        // keep pushing the first firing back rather than piling up alarms.
        alarmService.cancel(restartServicePendingIntent);

        // Elapsed-realtime clock, so the time counts deep sleep and is not affected by wall-clock
        // changes; with the wakeup type the alarm also wakes the device.
        long initialRestartTime = SystemClock.elapsedRealtime() + RESTART_TIME_OFFSET;
        alarmService.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, initialRestartTime, RESTART_TIME_OFFSET, restartServicePendingIntent);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RESTART_TIME_OFFSET, restartServicePendingIntent);
    }

    private static class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            L.v("ConnectivityReceiver intent " + intent);
            if (isConnectivityIntent(intent)) {
                // Registering the receiver delivers the current sticky connectivity broadcast at
                // once; skipping it keeps registration itself from connecting or disconnecting
                // accounts, which the launch task handles.
                if (!isInitialStickyBroadcast()) {
                    if (Utils.hasInternetConnection()) {
                        L.v("ConnectivityReceiver connected");
                        Accounts.connectOnlineAccounts();
                    } else {
                        L.v("ConnectivityReceiver disconnected");
                        Accounts.disconnectOnlineAccounts();
                    }
                }
            }
        }

        private boolean isConnectivityIntent(Intent intent) {
            return intent != null
                    && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction());
        }
    }

    private static class AppLaunchTask implements Runnable {

        @Override
        public void run() {
            L.v("AppLaunchTask started");
            // Runs on the task's own thread, so the ten-second wait does not block the service's
            // main thread.
            SystemClock.sleep(APP_LAUNCH_TASK_DELAY);
            Accounts.connectOnlineAccounts();
        }
    }

    /**
     * Prefixing with the canonical class name keeps these action strings distinct from actions
     * used by other components.
     */
    private interface Action {
        String START = BASE + ".Start.Service";
        String RESTART = BASE + ".Restart.Service";
        String STOP = BASE + ".Stop.Service";
    }

    private interface Extra {
        /**
         * Boolean extra on RESTART intents; false when missing, so a RESTART then does not
         * reconnect.
         */
        String IS_RECONNECTING = BASE + ".Is.Reconnecting";
    }
}
