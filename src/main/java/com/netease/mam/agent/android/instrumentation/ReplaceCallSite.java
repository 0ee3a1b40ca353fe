package com.netease.mam.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method that the app's build puts in place of the matching call site. scope names the
 * class whose calls are replaced; empty means the call's own owner.
 */
@Target(ElementType.METHOD)
public @interface ReplaceCallSite
{
    String scope() default "";
}
