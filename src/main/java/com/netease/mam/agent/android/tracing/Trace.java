package com.netease.mam.agent.android.tracing;

import com.netease.mam.agent.util.AgentLogger;

import java.util.UUID;

/**
 * One timed method invocation. Entry time is fixed at construction, and exit time is set on
 * completion.
 */
public class Trace
{

    /**
     * Null unless TraceMachine assigns one, which it does only for onCreate, onCreateView and
     * activity start/stop traces.
     */
    private UUID uuID;

    /**
     * Set by activityStart to the onCreate trace that shares this UUID.
     */
    public Trace previousTrace;// 和TraceMachine一块用

    public TraceMachine traceMachine;

    /**
     * 0 means unset. complete() fills exitTimestamp only while it is still 0.
     */
    private long entryTimestamp = 0;

    private long exitTimestamp = 0;

    private String typeName;

    private String signature;

    private boolean isComplete = false;

    public Trace(String name, String typeName, long timeStamp, TraceMachine traceMachine)
    {
        this.signature = name;
        this.typeName = typeName;
        this.entryTimestamp = timeStamp;
        this.traceMachine = traceMachine;
    }

    /**
     * The generated UUID of this Trace.
     */
    public UUID getUuID()
    {
        return uuID;
    }

    public void setUuID(UUID uuID)
    {
        this.uuID = uuID;
    }

    /**
     * The entry timestamp into the associated method represented by this Trace.
     * 
     * @return The timestamp, in milliseconds. This is a Unix time stamp - the number of milliseconds since January 1, 1970, midnight UTC.
     */
    public long getEntryTimestamp()
    {
        return entryTimestamp;
    }

    public void setEntryTimestamp(long entryTimestamp)
    {
        this.entryTimestamp = entryTimestamp;
    }

    /**
     * The exit timestamp from the associated method represented by this Trace.
     * 
     * @return The timestamp, in milliseconds. This is a Unix time stamp - the number of milliseconds since January 1, 1970, midnight UTC.
     */
    public long getExitTimestamp()
    {
        return exitTimestamp;
    }

    public void setExitTimestamp(long exitTimestamp)
    {
        this.exitTimestamp = exitTimestamp;
    }

    /**
     * The signature of the method that was traced.
     */
    public String getSignature()
    {
        return signature;
    }

    public void setSignature(String signature)
    {
        this.signature = signature;
    }

    /**
     * Type of this Trace. Perhaps "ViewLoading".
     */
    public String getTypeName()
    {
        return typeName;
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }

    /**
     * Has this Trace been completed? A Trace can only be completed once.
     */
    public boolean isComplete()
    {
        return isComplete;
    }

    /**
     * Complete this Trace. Exit timestamp will be set to the current system time if it has not previously been set.
     */
    public void complete()
    {
        // A second call only logs. Timestamps stay as they were.
        if (isComplete)
        {
            AgentLogger.warn("Attempted to double complete trace " + uuID.toString());
            return;
        }

        // A caller-set exit time wins. If it is 1500, it stays 1500.
        if (exitTimestamp == 0)
        {
            exitTimestamp = System.currentTimeMillis();
        }

        isComplete = true;
    }

}
