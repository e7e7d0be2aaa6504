/*
 * The constructor prepares mounted storage, media of a fixed length and bindings to the real
 * services. settle then drives everything: it idles the main looper, hands each queued start to
 * deliver, and lets reap destroy IntentServices that have stopped for their last start id. Each
 * service class has one live instance, made on first use by service(), so binds, starts and tests
 * all see the same object. Tests call launch, wait with settle or advance, and must call shutDown
 * so no static state reaches the next test.
 */
package com.dranelix.LaguWaliBand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dranelix.LaguWaliBand.server.BandServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part for the app under Robolectric, for the start command and the tests: a device
 * with mounted storage, it launches the launcher activity, hands each started intent to its service (created once, as the
 * system does, and destroyed once it stops itself), connects bindings to the real services, and
 * runs the main looper so that local broadcasts arrive.
 */
final class AppHost {
    /** How long each track plays, as the media player is told. */
    static final int TRACK_MILLIS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class; destroy removes the entry, so the next service() call
     * builds a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The start id last delivered to each class, which reap compares with the service's stopSelf
     * id.
     */
    private final Map<Class<?>, Integer> lastStartIds = new LinkedHashMap<>();
    /**
     * A single counter shared by all services, so start ids begin at 1 and always rise.
     */
    private int startId;
    /** Robolectric lists a bind as a start: intents used only to bind, and the last one delivered. */
    private final List<Intent> bindOnly = new ArrayList<>();
    /**
     * Compared by reference, so the same PLAY intent listed again for its bind can be recognised.
     */
    private Intent lastDelivered;
    ActivityController<Audio557984> activity;

    AppHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports TRACK_MILLIS and no preparation delay, so players prepare at
        // once with a known length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Binding these intents returns the real AudioService binder; the service is created here,
        // before any start.
        bindable(AudioService.class, "com.dranelix.LaguWaliBand.audio.action.START",
                "com.dranelix.LaguWaliBand.audio.action.PLAY");
        // The null action makes an intent with no action, so AudioCacheService binds match by
        // component alone.
        bindable(AudioCacheService.class, (String) null);
        // These are the exact intents the app only binds with; deliver skips them so that a bind
        // never runs as a start.
        bindOnly.add(new Intent("com.dranelix.LaguWaliBand.audio.action.START")
                .setComponent(new ComponentName(app, AudioService.class)));
        bindOnly.add(new Intent().setComponent(new ComponentName(app, AudioCacheService.class)));
    }

    /**
     * Starts the stand-in band server on the resources' port unless one runs there.
     */
    static BandServer startServer() throws IOException {
        BandServer server = new BandServer(new File("stubs/www"));
        try {
            // A BindException means the port is taken; the null result tells callers not to stop
            // anything.
            server.start(BandServer.DEFAULT_PORT);
            return server;
        } catch (BindException e) {
            return null;
        }
    }

    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        // The binder is taken once and registered for every action, so all bindings share it.
        IBinder binder = service(serviceClass).onBind(null);
        ComponentName component = new ComponentName(app, serviceClass);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setComponent(component), component, binder);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // computeIfAbsent creates the service and runs onCreate only on first use.
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create()).get();
    }

    /** Launches the launcher activity as the system does, and waits for its jobs to settle. */
    Audio557984 launch() {
        // setup runs create, start, post-create, resume and visible in order.
        activity = Robolectric.buildActivity(Audio557984.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Settling lets the services that the activity starts or binds finish their first work
        // before the activity is returned.
        settle();
        return activity.get();
    }

    private void deliver(Intent intent) {
        // The PLAY intent that the activity starts and then binds is listed twice.
        boolean boundAfterStart = intent == lastDelivered
                && intent.getComponent().getClassName().equals(AudioService.class.getName());
        // filterEquals ignores extras, so a bind-only intent is skipped whatever extras it
        // carries.
        if (boundAfterStart || bindOnly.stream().anyMatch(intent::filterEquals)) {
            return;
        }
        // Only intents that are really delivered are recorded, so the next identical reference
        // counts as its bind.
        lastDelivered = intent;
        Class<? extends Service> serviceClass;
        try {
            // The live instance of the named class is used; an unknown class fails the test.
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(serviceClass);
        ShadowService shadow = shadowOf(service);
        // The stopSelf id from before the start tells a new stopSelf(id) apart from an older one.
        int stoppedBefore = shadow.getStopSelfId();
        // Clearing the flag makes isStoppedBySelf report only a stop made during this start.
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        // The id is recorded before onStartCommand so that reap can match a later
        // stopSelf(startId).
        lastStartIds.put(serviceClass, ++startId);
        service.onStartCommand(intent, 0, startId);
        // A stop that left the id unchanged was made without an id; stops with an id are left to
        // reap.
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stoppedBefore) {
            // stopSelf() without an id stops the service at once.
            destroy(serviceClass);
        }
    }

    /** Destroys the started services whose last intent is handled; @return whether any still works. */
    private boolean reap() {
        boolean working = false;
        // The keys are copied because destroy removes entries during the loop.
        for (Class<?> serviceClass : new ArrayList<>(lastStartIds.keySet())) {
            ServiceController<? extends Service> controller = services.get(serviceClass);
            // Only IntentServices are reaped; they call stopSelf with the start id of each intent
            // they finish.
            if (controller == null || !(controller.get() instanceof android.app.IntentService)) {
                continue;
            }
            // Equal ids mean the last delivered intent is done; a lower id means work is still
            // queued, which keeps settle running.
            if (shadowOf(controller.get()).getStopSelfId() == lastStartIds.get(serviceClass)) {
                destroy(serviceClass);
            } else {
                working = true;
            }
        }
        return working;
    }

    void destroy(Class<?> serviceClass) {
        // The class leaves both maps even without a controller, so a later start builds it anew.
        ServiceController<? extends Service> controller = services.remove(serviceClass);
        lastStartIds.remove(serviceClass);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Runs the app until nothing has been left to do for a while. */
    void settle() {
        settle(null);
    }

    /**
     * Runs the app until done is true; without a condition, until it has been idle for a while.
     */
    void settle(BooleanSupplier done) {
        // quietSince marks the last busy pass; any run still going after 30 seconds fails.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30000;
        while (System.currentTimeMillis() < deadline) {
            // Pending looper work counts as busy before idle() runs it.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Starts posted by the looper's work or by delivered services are drained in the same
            // pass.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                deliver(next);
                busy = true;
            }
            // IntentServices that are still working keep the pass busy.
            busy |= reap();
            // With a condition, idleness is ignored; only the condition or the deadline ends the
            // loop.
            if (done != null) {
                if (done.getAsBoolean()) {
                    return;
                }
            } else if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            try {
                // The short sleep gives background threads, such as downloads, time to progress
                // between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("The app did not settle");
    }

    /** Lets time pass on the main looper, as a user waits. */
    void advance(long millis) {
        // idleFor moves the looper clock forward and runs the tasks due in that span, so delayed
        // posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Ends the activity and the services, as the system does when the app's process goes. */
    void shutDown() {
        if (activity != null) {
            // The activity ends first and is settled, so its unbinds and last starts are handled
            // before the services go.
            activity.pause().stop().destroy();
            settle();
        }
        for (Class<?> serviceClass : new ArrayList<>(services.keySet())) {
            destroy(serviceClass);
        }
        // Runs whatever the onDestroy calls posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Static fields outlive the test's application, so clearing them keeps one test's cache
        // and playlist out of the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(Audio557984_PlaylistManager.class, "currentPlaylist", null);
    }

    /** Records the local broadcasts of these actions, as "ACTION STATUS" with the action's last part. */
    List<String> record(String... actions) {
        // The list fills as broadcasts arrive on the main looper, so tests read it after settling.
        List<String> seen = new ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        // Every category of an intent must be in the filter, so the default category lets intents
        // that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        // The playlist manager's status extra wins over the generic one.
                        String status = intent.hasExtra(Audio557984_PlaylistManager.EXTRA_STATUS)
                                ? intent.getStringExtra(Audio557984_PlaylistManager.EXTRA_STATUS)
                                : intent.getStringExtra("com.dranelix.LaguWaliBand.extra.STATUS");
                        String action = intent.getAction();
                        // Only the last dotted part of the action is kept, e.g.
                        // ...AudioCache.broadcast.STATUS_CHANGE with QUEUED is recorded as
                        // "STATUS_CHANGE QUEUED"; with no status, only the part is recorded.
                        seen.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
                    }
                }, filter);
        return seen;
    }

    /** Long-presses a row and returns its context menu's entry of group, or null when it has none. */
    static android.view.MenuItem contextItem(Audio557984 activity, int row, int group) {
        com.android.internal.view.menu.ContextMenuBuilder menu =
                new com.android.internal.view.menu.ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group wins.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The rows that the list shows. */
    static List<String> rows(Audio557984 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Each child is cast to TextView, so a row of another view type fails the test.
            rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return rows;
    }
}
