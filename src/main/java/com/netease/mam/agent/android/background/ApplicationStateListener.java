/*
 * Callback pair notified with an ApplicationStateEvent when the application enters the foreground
 * or the background.
 */
package com.netease.mam.agent.android.background;

public abstract interface ApplicationStateListener
{
    public abstract void applicationForegrounded(ApplicationStateEvent paramApplicationStateEvent);

    public abstract void applicationBackgrounded(ApplicationStateEvent paramApplicationStateEvent);
}
