/*
 * Runs a foreground media service that loops one bundled noise resource, chosen by index into
 * ASSETS, until stopped or until an optional deadline on the elapsed-realtime clock. Static
 * helpers start it through an intent, or reach the running instance through a static field to
 * change its deadline or volume. onStartCommand builds the notification, requests audio focus and
 * then prepares the MediaPlayer. Focus changes pause, duck or stop playback, and onDestroy
 * releases everything and resets the static state read through playing, stopAt and error().
 */
package cn.obtara.liuguang.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

public final class FocusSoundService extends Service {
    /**
     * Cap on a timed session of one day; longer requests are cut to it.
     */
    static final int MAX_MINUTES = 1440;
    private static final String CHANNEL = "focus_noise";
    private static final String PLAY = "cn.obtara.liuguang.nativeapp.focus.PLAY_NOISE";
    private static final String STOP = "cn.obtara.liuguang.nativeapp.focus.STOP_NOISE";
    /**
     * Serves both as the notification id and as the request code of the stop action.
     */
    private static final int NOTE = 653;
    /**
     * Parallel to ASSETS: the same index gives a sound's display name and its raw resource name.
     */
    static final String[] NAMES = {"白噪音", "粉红噪音", "棕噪音", "细雨", "壁炉", "海浪", "溪流", "风扇"};
    static final String[] ASSETS = {"focus_white", "focus_pink", "focus_brown", "focus_rain", "focus_fire", "focus_ocean", "focus_stream", "focus_fan"};
    /**
     * -1 when nothing plays; set only after playback has started.
     */
    static volatile int playing = -1;
    /**
     * Elapsed-realtime milliseconds at which playback ends, 0 meaning no limit.
     */
    static volatile long stopAt;
    private static volatile String lastError = "";
    /**
     * Null while not running, in which case retime and changeVolume do nothing.
     */
    private static volatile FocusSoundService instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable finishAtDeadline = this::stopSelf;
    private MediaPlayer player;
    private AudioFocusRequest focus;
    private float volume;
    private boolean ducked;
    private boolean interrupted;

    static void play(Context context, int index, int minutes, float volume) {
        playUntil(context, index, deadline(minutes), volume);
    }

    static void playUntil(Context context, int index, long stopAt, float volume) {
        context.startForegroundService(new Intent(context, FocusSoundService.class).setAction(PLAY).putExtra("sound", index).putExtra("deadline", stopAt).putExtra("volume", volume));
    }

    static void retime(int minutes) {
        FocusSoundService service = instance;
        if (service != null) service.setDeadline(deadline(minutes));
    }

    private static long deadline(int minutes) {
        // 30 minutes gives now plus 1,800,000 ms; 2000 is capped to 1440, that is 86,400,000 ms;
        // zero or less means no deadline.
        return minutes > 0 ? SystemClock.elapsedRealtime() + Math.min(MAX_MINUTES, minutes) * 60_000L : 0;
    }

    private void setDeadline(long deadline) {
        // The earlier timer is dropped first; a deadline already past posts with zero delay,
        // stopping the service at once.
        main.removeCallbacks(finishAtDeadline); stopAt = Math.max(0, deadline); if (stopAt > 0) main.postDelayed(finishAtDeadline, Math.max(0, stopAt - SystemClock.elapsedRealtime()));
    }

    static void stop(Context context) { context.stopService(new Intent(context, FocusSoundService.class)); }
    static void changeVolume(float value) { FocusSoundService service = instance; if (service != null) { service.volume = Math.max(0, Math.min(1, value)); service.updateVolume(); } }
    static String error() { return lastError; }
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's STOP action and a null intent both end up here and just stop the
        // service.
        if (intent == null || !PLAY.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        int index = intent.getIntExtra("sound", -1);
        if (index < 0 || index >= ASSETS.length) { stopSelf(); return START_NOT_STICKY; }
        try {
            Notification notification = notification(index);
            // On API 29 and above the media-playback service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTE, notification);
            // Clears any old deadline and releases the previous player and focus, so a fresh PLAY
            // replaces the current sound.
            main.removeCallbacksAndMessages(null);
            releaseAudio();
            lastError = "";
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            AudioManager audio = getSystemService(AudioManager.class);
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes).setOnAudioFocusChangeListener(this::audioFocus, main).build();
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                lastError = "系统未允许播放音频，请稍后再试"; stopSelf(); return START_NOT_STICKY;
            }
            // getIdentifier returns 0 for an unknown name, making openRawResourceFd throw into the
            // catch below.
            int resource = getResources().getIdentifier(ASSETS[index], "raw", getPackageName());
            player = new MediaPlayer(); player.setAudioAttributes(attributes); player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // A raw resource sits inside the package file, so offset and length are needed; the
            // descriptor is closed once the source is set.
            try (AssetFileDescriptor descriptor = getResources().openRawResourceFd(resource)) {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            player.setLooping(true);
            player.setOnErrorListener((source, code, extra) -> { lastError = "音频播放失败"; stopSelf(); return true; });
            // Volume defaults to 0.25 and is clamped to 0..1 before the first sound plays.
            volume = Math.max(0, Math.min(1, intent.getFloatExtra("volume", 0.25f))); ducked = false; interrupted = false;
            updateVolume(); player.prepare(); player.start();
            // Static state is published only after start succeeds.
            instance = this; playing = index; setDeadline(intent.getLongExtra("deadline", 0));
        } catch (Exception unsupported) {
            lastError = "音频播放失败，请重试"; stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification notification(int index) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "背景声音播放", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null); channel.setShowBadge(false); notifications.createNotificationChannel(channel);
        PendingIntent stop = PendingIntent.getService(this, NOTE, new Intent(this, FocusSoundService.class).setAction(STOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(FocusTimer.icon(this)).setContentTitle(NAMES[index] + "播放中")
            .setContentText("点击通知返回流光").setOngoing(true).setOnlyAlertOnce(true).setContentIntent(FocusTimer.open(this, true)).addAction(new Notification.Action.Builder(null, "停止", stop).build()).build();
    }

    private void audioFocus(int state) {
        if (player == null) return;
        try {
            // Permanent loss stops; transient loss pauses and marks interrupted so a later gain
            // resumes; a duckable loss lowers volume.
            if (state == AudioManager.AUDIOFOCUS_LOSS) stopSelf();
            if (state == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) { if (player.isPlaying()) player.pause(); interrupted = true; }
            if (state == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) { ducked = true; updateVolume(); }
            if (state == AudioManager.AUDIOFOCUS_GAIN) {
                // A deadline that passed while paused stops the service instead of resuming.
                if (stopAt > 0 && SystemClock.elapsedRealtime() >= stopAt) { stopSelf(); return; }
                ducked = false; updateVolume(); if (interrupted) player.start(); interrupted = false;
            }
        } catch (IllegalStateException ignored) { stopSelf(); }
    }

    /**
     * Ducking plays at a fifth of the chosen level, so 0.5 becomes 0.1.
     */
    private void updateVolume() { if (player != null) { float actual = ducked ? volume * 0.20f : volume; player.setVolume(actual, actual); } }
    private void releaseAudio() {
        if (player != null) { player.release(); player = null; }
        if (focus != null) { getSystemService(AudioManager.class).abandonAudioFocusRequest(focus); focus = null; }
    }
    @Override public void onDestroy() { main.removeCallbacksAndMessages(null); releaseAudio(); instance = null; playing = -1; stopAt = 0; stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
}
