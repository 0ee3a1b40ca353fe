/*
 * Method annotation naming a target class, method and method descriptor as required strings.
 */
package com.netease.mam.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface WrapReturn
{
    String className();

    String methodName();

    String methodDesc();
}
