package com.netease.mam.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Method-only. None of the elements has a default, so every use must set metricName, category and
 * skipTransactionTrace.
 */
@Target(ElementType.METHOD)
public @interface Trace
{
  String NULL = "";

  /**
   * Provides a mechanism for overriding the generated name for a particular Trace.
   */
  String metricName();

  /**
   * Provide an indication of the expected category of this trace with respect to its execution context.
   */
  MetricCategory category();

  /**
   * Indicates whether this trace be included in transaction traces associated with the containing Activity.
   */
  boolean skipTransactionTrace();
}
