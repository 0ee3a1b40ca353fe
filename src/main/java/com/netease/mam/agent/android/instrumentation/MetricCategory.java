package com.netease.mam.agent.android.instrumentation;

/**
 * Execution context of a traced method, given by {@link Trace#category()}.
 */
public enum MetricCategory
{
    NONE, VIEW_LOADING
}
