/*
 * Stands in for the Android system around a screen under Robolectric. The constructor fixes every
 * media source at two seconds, mounts storage, clears the cache service's loaded cache, and
 * registers real AudioService and AudioCacheService instances as what binding returns. launch
 * picks a screen from the launcher activities; settle then repeatedly drains the services the app
 * started, sending each to the shared instance or to a fresh IntentService, and idles the main
 * looper until a quiet round. Static helpers lay out the list to reach a row, build and pick from
 * a row's context menu, and switch the write-settings app op; close() resets LocalBroadcastManager
 * between tests.
 */
package com.mivorio.dev27966.app197686;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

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
    /** The action the screens bind the player with. */
    static final String START = "com.mivorio.dev27966.app197686.audio.action.START";
    /**
     * One instance of each service per host serves both binds and started commands, so all state
     * lands in the same object.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    ScreenHost() {
        // Every source the player opens plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The device has its shared storage mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A fresh process: no download cache is loaded yet.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Robolectric matches binds by intent, so each intent the screens bind with is registered
        // on its own; START and ACTION_PLAY both lead to the one AudioService.
        bind(new Intent(START, null, app, AudioService.class), audio);
        bind(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), audio);
        bind(new Intent(app, AudioCacheService.class), cache);
    }

    private void bind(Intent intent, android.app.Service service) {
        // The binder is whatever the real service's onBind returns for that intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Starts the screen the launcher lists with this label's class, as a user's tap would. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // Limiting the query to this app's package keeps other launchers' entries out.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo info : found) {
            // Matches on the activity class name; a screen without a launcher entry ends in the
            // AssertionError below.
            if (info.activityInfo.name.equals(screen.getName())) {
                Intent launch = new Intent(main).setClassName(app, info.activityInfo.name);
                // setup() takes the screen through create, start, resume and visible, and settle()
                // then runs the services it started.
                ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
                settle();
                return controller;
            }
        }
        throw new AssertionError(screen + " has no launcher entry");
    }

    /** Runs started services, background tasks and the main looper until nothing is left. */
    void settle() {
        // At most 60 rounds with 20 ms sleeps; the loop only stops at a round after the sixth that
        // started nothing, so background work always gets six sleeps to post back.
        for (int round = 0; round < 60; round++) {
            boolean ran = false;
            // The update clause sets ran after each dispatch, so a round that ran any service
            // counts as busy.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ran = true) {
                dispatch(started);
                // Idling after each service delivers its broadcasts and callbacks before the next
                // started intent is taken.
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
            if (START.equals(started.getAction()) || type == AudioCacheService.class && started.getAction() == null) {
                return;
            }
            if (type == AudioService.class) {
                // Every command gets start id 1 and flags 0.
                audio.onStartCommand(started, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Other IntentServices are built fresh for each intent and handled at once on this
                // thread, not on a worker.
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, started);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The row view at a position of the screen's list. */
    static View row(Activity screen, int position) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView creates view holders only after measure and layout, here at a fixed 480 by
        // 800 pixels; a row beyond that area has no holder, and the lookup below then throws
        // NullPointerException.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The context menu a long press on a row opens, as the window builds it. */
    private static ContextMenu contextMenu(Activity screen, int position) {
        try {
            // The platform's internal ContextMenuBuilder is reached by name; the row's
            // createContextMenu fills it through the screen's registered menu listener.
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(screen);
            row(screen, position).createContextMenu(menu);
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Long-presses a row and picks the context menu choice of this group, as the window does. */
    static boolean contextChoice(Activity screen, int position, int group) {
        ContextMenu menu = contextMenu(screen, position);
        // Picks the first item of the group; returns false when the menu has none.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    /** The groups of the choices that a long press on a row offers, in menu order. */
    static List<Integer> contextGroups(Activity screen, int position) {
        ContextMenu menu = contextMenu(screen, position);
        List<Integer> groups = new java.util.ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** The system setting that lets the app change settings, such as the default sounds. */
    static void allowWriteSettings(Context context, boolean allowed) {
        try {
            android.app.AppOpsManager appOps = (android.app.AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // The op number and the four-argument setMode are looked up by reflection; the mode is
            // set for this process's uid and the app's package, and MODE_ERRORED makes the op
            // refused.
            int op = (int) android.app.AppOpsManager.class.getField("OP_WRITE_SETTINGS").get(null);
            android.app.AppOpsManager.class.getMethod("setMode", int.class, int.class, String.class, int.class)
                    .invoke(appOps, op, android.os.Process.myUid(), context.getPackageName(),
                            allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the next test start from a clean broadcast manager. */
    void close() {
        try {
            // LocalBroadcastManager keeps its singleton in the static mInstance; nulling it makes
            // the next getInstance build a new one without this test's receivers.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
