/*
 * Forwards each activity-start event to TraceMachine.activityStart and each activity-stop event to
 * TraceMachine.activityStop, so traces follow the monitor's foreground and background events.
 */
package com.netease.mam.agent.android.tracing;

import com.netease.mam.agent.android.background.ApplicationStateEvent;
import com.netease.mam.agent.android.background.ApplicationStateListener;

/**
 * Passes activity start and stop to TraceMachine.
 */
public class ActivityStateListener implements ApplicationStateListener
{
    @Override
    public void applicationForegrounded(ApplicationStateEvent event)
    {
        TraceMachine.activityStart(event);
    }

    @Override
    public void applicationBackgrounded(ApplicationStateEvent event)
    {
        TraceMachine.activityStop(event);
    }
}
