/*
 * Carries the details of one traced lifecycle call as a java.util.EventObject: method signature,
 * type name, class name, an instance hash and a call time. The constructor stamps the call time
 * with the current wall-clock milliseconds, and setCallTime can overwrite it.
 */
package com.netease.mam.agent.android.background;

import java.util.EventObject;

public class ApplicationStateEvent extends EventObject
{

    private static final long serialVersionUID = 1L;
    private String methodSig;
    private String typeName;
    private long callTime;
    /**
     * Instance hash supplied by the caller; TraceMachine uses it to match a start with a later
     * stop. It is separate from Object.hashCode().
     */
    private int hashCode;
    private String className;

    public ApplicationStateEvent(Object source)
    {
        super(source);
        setCallTime(System.currentTimeMillis());
    }

    public String getMethodSig()
    {
        return methodSig;
    }

    public void setMethodSig(String methodSig)
    {
        this.methodSig = methodSig;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }

    public long getCallTime()
    {
        return callTime;
    }

    public void setCallTime(long callTime)
    {
        this.callTime = callTime;
    }

    public int getHashCode()
    {
        return hashCode;
    }

    public void setHashCode(int hashCode)
    {
        this.hashCode = hashCode;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }
}
