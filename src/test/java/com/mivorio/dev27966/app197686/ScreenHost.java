package com.mivorio.dev27966.app197686;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric: binds the app's two bound services to real instances, and
 * runs every service the code starts, as the system would.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    ScreenHost() {
        // Every source the player opens plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audio);
        bind(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), audio);
        bind(new Intent(app, AudioCacheService.class), cache);
    }

    private void bind(Intent intent, android.app.Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Starts the screen the launcher lists with this label's class, as a user's tap would. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo info : found) {
            if (info.activityInfo.name.equals(screen.getName())) {
                Intent launch = new Intent(main).setClassName(app, info.activityInfo.name);
                ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
                settle();
                return controller;
            }
        }
        throw new AssertionError(screen + " has no launcher entry");
    }

    /** Runs started services, background tasks and the main looper until nothing is left. */
    void settle() {
        for (int round = 0; round < 60; round++) {
            boolean ran = false;
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ran = true) {
                dispatch(started);
                ShadowLooper.idleMainLooper();
            }
            ShadowLooper.idleMainLooper();
            if (!ran && round > 5) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void dispatch(Intent started) {
        try {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            // The host records binds as starts; a bind alone starts no command.
            if (AudioService.ACTION_START.equals(started.getAction()) || type == AudioCacheService.class && started.getAction() == null) {
                return;
            }
            if (type == AudioService.class) {
                audio.onStartCommand(started, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().get();
                service.onStartCommand(started, 0, 1);
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, started);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the next test start from a clean broadcast manager. */
    void close() {
        Robolectric.buildService(AudioCacheService.class).get();
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
