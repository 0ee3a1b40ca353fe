/*
 * Keeps one process-wide monitor that registers for activity lifecycle callbacks on the
 * application taken from MamAgent.get() when the first listener is added, and unregisters when the
 * last one is removed. onActivityStarted and onActivityStopped each build an event for the
 * activity and pass it to every listener, as foregrounded or backgrounded; the other callbacks do
 * nothing.
 */
package com.netease.mam.agent.android.background;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.netease.mam.agent.MamAgent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hears activity start and stop on the agent's application and hands each listener an event:
 * start as foregrounded, stop as backgrounded.
 */
public class ApplicationStateMonitor implements Application.ActivityLifecycleCallbacks
{
    private static final ApplicationStateMonitor instance = new ApplicationStateMonitor();

    /**
     * Copy-on-write, so the callbacks can iterate on the main thread while listeners are added or
     * removed under the lock.
     */
    private final List<ApplicationStateListener> listeners = new CopyOnWriteArrayList<ApplicationStateListener>();

    /**
     * Non-null exactly while this monitor is registered for callbacks.
     */
    private Application application;

    public static ApplicationStateMonitor getInstance()
    {
        return instance;
    }

    public synchronized void addApplicationStateListener(ApplicationStateListener listener)
    {
        listeners.add(listener);
        // Registration happens once; later listeners only join the list.
        if (application == null)
        {
            application = (Application) MamAgent.get().getAgentContext().getApplicationContext();
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public synchronized void removeApplicationStateListener(ApplicationStateListener listener)
    {
        listeners.remove(listener);
        // Unregisters when the list empties and clears application, so the next add registers
        // again.
        if (listeners.isEmpty() && application != null)
        {
            application.unregisterActivityLifecycleCallbacks(this);
            application = null;
        }
    }

    private ApplicationStateEvent createEvent(Activity activity, String methodSig, String typeName)
    {
        ApplicationStateEvent event = new ApplicationStateEvent(activity);
        event.setClassName(activity.getClass().getName());
        // identityHashCode tells apart two instances of the same activity class, whatever hashCode
        // the activity overrides.
        event.setHashCode(System.identityHashCode(activity));
        event.setMethodSig(methodSig);
        event.setTypeName(typeName);
        return event;
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        ApplicationStateEvent event = createEvent(activity, "onStart#()V", "ActivityStart");
        for (ApplicationStateListener listener : listeners)
        {
            listener.applicationForegrounded(event);
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        ApplicationStateEvent event = createEvent(activity, "onStop#()V", "ActivityStop");
        for (ApplicationStateListener listener : listeners)
        {
            listener.applicationBackgrounded(event);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
