package com.mivorio.dev230101.app308461;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the system's part for the app on Robolectric and no more: one live instance per service
 * class, created on first use; each started intent handed to its onStartCommand; the screen's
 * binds connected; loopers and background tasks run until nothing is left to do; MediaPlayer given
 * media info for every data source.
 */
final class Host
{
    static final int SOUND_MILLIS = 500;

    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private Host()
    {
    }

    /**
     * Media info for every sound, and binders for the two binds the screen makes in onStart.
     */
    static void install()
    {
        services.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        Application app = RuntimeEnvironment.getApplication();
        bindable(app, "com.mivorio.dev230101.app308461.soundboard.action.START", SoundboardService.class);
        bindable(app, "com.mivorio.dev230101.app308461.AudioCache.action.START", AudioCacheService.class);
    }

    private static void bindable(Application app, String action, Class<? extends Service> cls)
    {
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service(cls).onBind(intent));
    }

    /**
     * Opens the soundboard screen as the launcher would and lets it settle.
     */
    static ActivityController<Audio34578> openScreen()
    {
        install();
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
            service = Robolectric.setupService(cls);
            services.put(cls, service);
        }
        return (S) service;
    }

    /**
     * Hands every started intent to its service and runs the loopers and background tasks until
     * all is quiet. A started service that stopped itself is destroyed, unless the screen binds it.
     */
    static void pump()
    {
        Application app = RuntimeEnvironment.getApplication();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; )
        {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                busy = true;
                try
                {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                }
                catch (ClassNotFoundException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            }
            for (Service service : services.values().toArray(new Service[0]))
            {
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf() && shadowOf(
                        Looper.getMainLooper()).isIdle())
                {
                    services.remove(service.getClass());
                    service.onDestroy();
                    busy = true;
                }
            }
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())
            {
                busy = true;
                try
                {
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
