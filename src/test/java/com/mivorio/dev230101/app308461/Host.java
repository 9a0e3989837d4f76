/*
 * Stands in for the Android system around the app's services under Robolectric. install() wipes
 * the earlier test's services and static state the first time it sees a new Application, gives
 * every sound the same media length, counts AsyncTask work while it runs, and creates the two
 * bound services. service() keeps one instance per class in a shared map. deliver() feeds queued
 * start intents to onStartCommand with rising start ids. stopIfStopped() destroys self-stopped
 * services. pump() repeats all of this until three rounds in a row find nothing to do. Call
 * install(), directly or through openScreen(), before the rest.
 */
package com.mivorio.dev230101.app308461;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the system's part for the app on Robolectric and no more: one live instance per service
 * class, created on first use; each started intent handed to its onStartCommand; the screen's
 * binds connected; loopers and background tasks run until nothing is left to do; MediaPlayer given
 * media info for every data source.
 */
final class Host
{
    /**
     * Length in milliseconds given to every data source; tests wait SOUND_MILLIS + 50 to get past
     * the end of a sound.
     */
    static final int SOUND_MILLIS = 500;

    /**
     * An entry is removed when its service is destroyed, so the next service() call builds a fresh
     * instance.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Start id of each class's latest onStartCommand, compared with the id a service passes to
     * stopSelf(id).
     */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Only ever added to, so a class bound once is never destroyed by stopIfStopped in any later
     * test.
     */
    private static final Set<Class<?>> bound = new HashSet<>();
    /**
     * Shared by all services and pre-incremented, so ids start at 1 and never repeat; 0 stays free
     * to mean a plain stopSelf().
     */
    private static int startId;
    /**
     * Background tasks handed over and not yet ended. The pool alone looks idle for a moment after
     * a task is handed to it, before its thread takes it.
     */
    private static final AtomicInteger backgroundTasks = new AtomicInteger();
    /** The application of the current run; each test starts a new one, as a new process. */
    private static Application process;

    private Host()
    {
    }

    /**
     * Media info for every sound, background tasks counted as they are handed over, and binders for
     * the two binds the screen makes in onStart; the first call of a test starts it as a new
     * process.
     */
    static void install()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so a different one marks a new test;
        // later install calls in the same test skip the reset.
        if (app != process)
            newProcess();
        process = app;
        // Every source reports the same 500 ms duration and no error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(task ->
        {
            // Counted before the task is queued, so pump sees work even before the serial
            // executor's thread picks the task up.
            backgroundTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() ->
            {
                try
                {
                    task.run();
                }
                finally
                {
                    // In finally so a throwing task still lowers the count; otherwise pump would
                    // treat the work as pending forever.
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        // bindable calls service(cls), so both services exist from install on and stay alive
        // because they are marked bound.
        bindable(app, "com.mivorio.dev230101.app308461.soundboard.action.START", SoundboardService.class);
        bindable(app, "com.mivorio.dev230101.app308461.AudioCache.action.START", AudioCacheService.class);
    }

    /**
     * Ends the services of an earlier run, dropping the intents they start as they end, and clears
     * the app's static state, as a new process would start with; external storage is mounted, as
     * on a phone.
     */
    private static void newProcess()
    {
        for (Service service : services.values())
            service.onDestroy();
        services.clear();
        lastStartIds.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try
        {
            // Each field is set to null so the next access rebuilds it; a fresh
            // LocalBroadcastManager carries none of the earlier test's receivers.
            clearStatic(LocalBroadcastManager.class, "mInstance");
            clearStatic(AudioCacheService.class, "cacheMaps");
            clearStatic(Audio34578_PlaylistManager.class, "loadedPlaylist");
            clearStatic(AudioService.class, "offeredPlaylist");
        }
        catch (ReflectiveOperationException ex)
        {
            // A renamed or removed field fails the run here rather than leaving stale state
            // behind.
            throw new IllegalStateException(ex);
        }
    }

    private static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException
    {
        // getDeclaredField only finds fields declared on owner itself, not inherited ones.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static void bindable(Application app, String action, Class<? extends Service> cls)
    {
        bound.add(cls);
        Intent intent = new Intent(action, null, app, cls);
        // onBind runs once here, and the same binder answers every bind whose intent matches this
        // action and component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service(cls).onBind(intent));
    }

    /**
     * Opens the soundboard screen as the launcher would and lets it settle.
     */
    static ActivityController<Audio34578> openScreen()
    {
        install();
        // setup() drives create through resume; pump then delivers the services the screen started
        // and runs their async work.
        ActivityController<Audio34578> controller = Robolectric.buildActivity(Audio34578.class).setup();
        pump();
        return controller;
    }

    /**
     * The row view shown for a list position, after laying the list out.
     */
    static View row(Activity screen, int position)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring with 0 specs (UNSPECIFIED) and then laying out 1080x1920 makes RecyclerView
        // create holders; a position with no laid-out holder makes the next line throw
        // NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @SuppressWarnings("unchecked")
    static <S extends Service> S service(Class<S> cls)
    {
        Service service = services.get(cls);
        if (service == null)
        {
            // setupService runs onCreate, so the instance is ready to take onStartCommand or
            // onBind.
            service = Robolectric.setupService(cls);
            services.put(cls, service);
        }
        // The cast holds because every entry is stored under the class it was created from.
        return (S) service;
    }

    /**
     * Destroys a service that stopped itself: by stopSelf(), or by stopSelf(id) with the id of
     * its latest start. A service the screen binds stays while bound.
     */
    private static boolean stopIfStopped(Service service)
    {
        ShadowService shadow = shadowOf(service);
        if (!shadow.isStoppedBySelf())
            return false;
        int id = shadow.getStopSelfId();
        // Clearing the shadow's flags lets a later stopSelf be seen anew and keeps the same stop
        // from being acted on again in later pump rounds.
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        // An id of 0 is taken as a plain stopSelf(). Example: starts 4 and 5 were delivered and
        // the service calls stopSelf(4); 4 is not the latest id 5, so it lives on.
        if (bound.contains(service.getClass())
                || (id != 0 && !Integer.valueOf(id).equals(lastStartIds.get(service.getClass()))))
            return false;
        // Removed before onDestroy, so anything onDestroy does through service() gets a new
        // instance, not this dying one.
        services.remove(service.getClass());
        service.onDestroy();
        return true;
    }

    /**
     * Hands every started intent to its service's onStartCommand, without waiting for the work
     * it queues; a service that stops itself there is destroyed at once. True when any was.
     */
    static boolean deliver()
    {
        boolean any = false;
        Intent intent;
        // Keeps draining, so intents started during onStartCommand are handed over in the same
        // call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            any = true;
            try
            {
                // Only the intent's explicit component class is used to pick the service.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(cls);
                service.onStartCommand(intent, 0, ++startId);
                // Recorded before stopIfStopped, so a stopSelf(id) made inside this onStartCommand
                // matches its own start.
                lastStartIds.put(cls, startId);
                stopIfStopped(service);
            }
            catch (ClassNotFoundException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
        return any;
    }

    /**
     * Hands every started intent to its service and runs the loopers and background tasks until
     * all is quiet.
     */
    static void pump()
    {
        // quiet counts rounds in a row with nothing done; three are needed because work finished
        // in one round can post more to a looper or queue a start after that round's checks.
        for (int quiet = 0; quiet < 3; )
        {
            boolean busy = false;
            // The main looper runs first, so starts posted by clicks are queued before deliver
            // drains them.
            shadowOf(Looper.getMainLooper()).idle();
            busy |= deliver();
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                // Skips the main looper, already idled, and loopers whose thread has ended.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            }
            // Copied to an array because stopIfStopped removes entries from the map while the loop
            // runs.
            for (Service service : services.values().toArray(new Service[0]))
                busy |= stopIfStopped(service);
            if (backgroundTasks.get() > 0)
            {
                busy = true;
                try
                {
                    // A short sleep lets the executor thread make progress before the next round.
                    Thread.sleep(5);
                }
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                }
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }
}
