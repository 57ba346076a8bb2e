/*
 * Keeps the recording's state in static fields so that Recorder instances created by any screen,
 * or by the service itself, act on the same recording. The recording-thread field doubles as the
 * running flag: isRecording reads it, and Recorder's loop runs while it points at that thread.
 * With action 3 the service posts an ongoing notification and forwards call-state changes as local
 * broadcasts until it is destroyed; with action 5 it stops the recording.
 */
package com.android.misoundrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import studio.dorvoza.recoder.voice.audio.MainActivity;
import studio.dorvoza.recoder.voice.audio.R;

/**
 * Owns the recording state, so that it outlives the screen. Started with "action_type" 3 once a
 * recording has begun, it shows the recording notification and relays the call state; 5 stops the
 * recording because the storage is full.
 */
public class RecorderService extends Service {
    public static final int STATE_STOPPED = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int NOTIFICATION_ID = 62343238;
    public static final String ACTION_STATE = "com.android.misoundrecorder.broadcast";
    public static final String ACTION_CALL_STATE = "com.android.misoundrecorder.broadcast.call.listener";

    /**
     * Volatile because the recording thread reads it on every buffer while the UI thread sets it.
     */
    public static volatile boolean isPaused;
    public static int recordState = STATE_STOPPED;
    public static int recordSeconds;
    /** The thread recording now, null when none is. */
    static volatile Thread recordingThread;
    /**
     * Set by Recorder once the microphone is running; it keeps the last path after the recording
     * stops, until cleared.
     */
    private static String filePath;

    /**
     * One per service instance, registered at most once in onStartCommand and unregistered in
     * onDestroy.
     */
    private final PhoneStateListener callListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Only the TelephonyManager call state is sent on, under call_state; the number is
            // not.
            Intent intent = new Intent(ACTION_CALL_STATE);
            intent.putExtra("call_state", state);
            LocalBroadcastManager.getInstance(RecorderService.this).sendBroadcast(intent);
        }
    };
    /**
     * Prevents a second registration when action 3 arrives again.
     */
    private boolean listening;

    public static boolean isRecording() {
        return recordingThread != null;
    }

    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String path) {
        filePath = path;
    }

    public static void clearFilePath(Context context) {
        filePath = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as action 0, which does nothing.
        int action = intent == null ? 0 : intent.getIntExtra("action_type", 0);
        // Ignored when no recording runs, so no notification appears for a recording that has
        // already ended.
        if (action == 3 && isRecording()) {
            showNotification();
            if (!listening) {
                telephony().listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
                listening = true;
            }
        } else if (action == 5) {
            // A new Recorder is enough because the stop goes through the static thread field; it
            // also stops this service.
            new Recorder(this).stopRecording();
        }
        // If the process is killed, the service is not recreated.
        return START_NOT_STICKY;
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android O on; creating it again with the same id keeps the same
            // channel.
            manager.createNotificationChannel(new NotificationChannel("recording",
                    getString(R.string.Recording), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "recording");
        } else {
            builder = new Notification.Builder(this);
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.mic_recording)
                .setContentTitle(getString(R.string.notification_recording))
                .setContentText(filePath)
                .setContentIntent(open)
                .setOngoing(true);
        // The fixed id lets onDestroy cancel exactly this notification.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    }

    @Override
    public void onDestroy() {
        if (listening) {
            telephony().listen(callListener, PhoneStateListener.LISTEN_NONE);
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
