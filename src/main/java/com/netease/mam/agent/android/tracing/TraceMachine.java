/*
 * Records nested method traces per thread and reports completed ones through DebugReporter, while
 * linking view-creation traces to later start and stop events. All state lives in thread-locals.
 * enterMethod starts tracing on a thread when needed, builds a Trace and pushes it. exitMethod
 * completes and pops the top trace and reports it unless it is a held onCreate or onCreateView
 * trace. activityStart and activityStop wrap enterMethod and exitMethod, giving their trace the
 * UUID of the matching creation trace, found by instance hash or class name.
 */
package com.netease.mam.agent.android.tracing;

import com.netease.mam.agent.AgentConfig;
import com.netease.mam.agent.report.DebugReporter;
import com.netease.mam.agent.android.background.ApplicationStateEvent;
import com.netease.mam.agent.util.AgentLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class TraceMachine
{

    /**
     * Starts as true, so every public entry point except stopTracing returns at once until a
     * caller clears it.
     */
    public static final AtomicBoolean disabled = new AtomicBoolean(true);

    // 可能产生多个trace，配合PopTrace做成栈
    private static final ThreadLocal<Trace> threadLocalTrace = new ThreadLocal<Trace>();

    // 同上
    private static final ThreadLocal<TraceStack> threadLocalTraceStack = new ThreadLocal<TraceStack>();

    // 是否为null用以判断为tracing状态，stopTracing时需清空
    private static final ThreadLocal<TraceMachine> threadLocalTraceMachine = new ThreadLocal<TraceMachine>();

    // 根据线程id判断是foreground还是background行为
    private static final ThreadLocal<String> threadLocalThreadType = new ThreadLocal<String>();

    // 保存以类名为key的UUID，其中类名即是在enterMethod中传入的className
    private static final ThreadLocal<Map<String, UUID>> createdViewWithName = new ThreadLocal<Map<String, UUID>>();

    /**
     * Maps the instance hash from an ApplicationStateEvent to its creation UUID; activityStart
     * fills it and the entries stay for later start and stop calls.
     */
    private static final ThreadLocal<Map<Integer, UUID>> createdViewWithCode = new ThreadLocal<Map<Integer, UUID>>();

    /**
     * Creation traces by UUID; while a trace is here exitMethod does not report it, and
     * activityStart removes it when it links it as previousTrace.
     */
    private static final ThreadLocal<Map<UUID, Trace>> onCreateTraceMap = new ThreadLocal<Map<UUID, Trace>>();

    private static class TraceStack extends Stack<Trace>
    {

    }

    private static class TraceMap extends HashMap<Integer, Trace>
    {

    }

    private TraceMachine()
    {

    }

    /**
     * Must run before any stack or map access on a thread; enterMethod calls it whenever no
     * TraceMachine is set for the current thread.
     */
    private static void startTracing()
    {
        // threadlocal所保存的数据，private修饰，调用顺序性的方法时初始化
        threadLocalTraceMachine.set(new TraceMachine());
        threadLocalTrace.remove(); // null
        threadLocalTraceStack.set(new TraceStack());

        createdViewWithCode.set(new HashMap<Integer, UUID>());
        createdViewWithName.set(new HashMap<String, UUID>());
        onCreateTraceMap.set(new HashMap<UUID, Trace>());

        if (AgentConfig.getMainThreadId() == Thread.currentThread().getId())
        {
            threadLocalThreadType.set("/foreground");
        }
        else
        {
            threadLocalThreadType.set("/background");
        }
    }

    /**
     * Clears all per-thread state except the thread type, so the next enterMethod on this thread
     * starts with fresh stacks and maps.
     */
    public static void stopTracing()
    {
        threadLocalTrace.remove();
        threadLocalTraceStack.remove();
        threadLocalTraceMachine.remove();
        createdViewWithName.remove();
        createdViewWithCode.remove();
        onCreateTraceMap.remove();
    }

    public static void enterMethod(String className, String methodSig, String typeName)
    {
        if (disabled.get())
            return;
        if (isTracingInactive())
            startTracing();

        // methodSig must contain '#', or substring throws; for example,
        // 'onCreate#(Landroid/os/Bundle;)V' splits into 'onCreate' and '(Landroid/os/Bundle;)V'.
        String methodName = methodSig.substring(0, methodSig.indexOf("#"));
        String methodDesc = methodSig.substring(methodSig.indexOf("#") + 1, methodSig.length());
        String signature = className + "#" + methodSig;

        Trace trace = new Trace(signature, typeName, System.currentTimeMillis(), threadLocalTraceMachine.get());

        if (typeName == null)
        {
            typeName = "ViewLoading";
        }

        // For example, a null type on the main thread becomes 'ViewLoading/foreground'.
        trace.setTypeName(typeName + threadLocalThreadType.get());

        // onCreate和onCreateView进入时，添加uuId和Trace到onCreateTraceMap，并以类名记录uuId
        if ((methodName.equals("onCreate") && methodDesc.equals("(Landroid/os/Bundle;)V"))
                || (methodName.equals("onCreateView") && methodDesc
                        .equals("(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;")))
        {
            // Only these two signatures get a UUID; every other trace keeps a null UUID.
            trace.setUuID(UUID.randomUUID());
            onCreateTraceMap.get().put(trace.getUuID(), trace);
            // A second creation of the same class before activityStart overwrites this entry, so a
            // lookup by class name finds only the latest UUID.
            createdViewWithName.get().put(className, trace.getUuID());
        }

        pushTrace(trace);
    }

    public static void exitMethod()
    {
        if (disabled.get())
            return;

        Trace trace = threadLocalTrace.get();

        // An exit with no open trace is only logged; nothing is popped or reported.
        if (trace == null)
        {
            AgentLogger.warn("threadLocalTrace is null while calling exitMethod()");
        }
        else
        {
            trace.setExitTimestamp(System.currentTimeMillis());
            trace.complete();
            popTrace();
            // Held creation traces return here; for ordinary traces the UUID is null and no null
            // key is ever stored, so they are reported.
            if (onCreateTraceMap.get().containsKey(trace.getUuID()))
            {
                return;
            }
            else
            {
                DebugReporter.getInstance().report(trace);
            }
        }
    }

    /**
     * After the pop, the current trace becomes the new top, or null when the stack is empty, so
     * exitMethod sees the innermost open trace.
     */
    private static void popTrace()
    {
        if (isTracingInactive())
            return;

        TraceStack traceStack = threadLocalTraceStack.get();

        if (traceStack.empty())
            return;

        traceStack.pop();

        if (traceStack.empty())
        {
            threadLocalTrace.set(null);
        }
        else
        {
            Trace trace = traceStack.peek();
            threadLocalTrace.set(trace);
        }
    }

    private static void pushTrace(Trace trace)
    {
        if (isTracingInactive() || trace == null)
            return;

        TraceStack traceStack = threadLocalTraceStack.get();

        // The same Trace object is not pushed twice in a row; a repeated push only resets the
        // current trace.
        if (traceStack.empty())
        {
            traceStack.push(trace);
        }
        else if (traceStack.peek() != trace)
        {
            traceStack.push(trace);
        }

        threadLocalTrace.set(trace);
    }

    private static boolean isTracingActive()
    {
        return threadLocalTraceMachine.get() != null;
    }

    private static boolean isTracingInactive()
    {
        return threadLocalTraceMachine.get() == null;
    }

    public static void activityStart(ApplicationStateEvent applicationStateEvent)
    {
        if (disabled.get())
            return;

        enterMethod(applicationStateEvent.getClassName(),
                applicationStateEvent.getMethodSig(),
                applicationStateEvent.getTypeName());

        Trace trace = threadLocalTrace.get();

        // 把onCreate的uuid提出来，放在activityStart产生的Trace中

        if (createdViewWithCode.get().containsKey(applicationStateEvent.getHashCode()))
        {
            // A hash seen before reuses its UUID, so repeated starts of one instance share the
            // creation trace's id.
            trace.setUuID(createdViewWithCode.get().get(applicationStateEvent.getHashCode()));
        }
        else if (createdViewWithName.get().containsKey(applicationStateEvent.getClassName()))
        {
            // On the first start of an instance, the class-name entry moves to the hash map, so
            // another instance of the same class can no longer match by name.
            UUID previousTraceId = createdViewWithName.get().get(applicationStateEvent.getClassName());
            trace.setUuID(previousTraceId);
            createdViewWithCode.get().put(applicationStateEvent.getHashCode(), previousTraceId);
            createdViewWithName.get().remove(applicationStateEvent.getClassName());
            if (onCreateTraceMap.get().containsKey(previousTraceId))
            {
                // The creation trace leaves onCreateTraceMap here and from then on travels only as
                // the previousTrace of this start trace.
                trace.previousTrace = onCreateTraceMap.get().get(previousTraceId);
                onCreateTraceMap.get().remove(previousTraceId);
            }
            else
            {
                AgentLogger.warn("something went wrong !");
            }
        }
        else
        {
            AgentLogger.warn("can not find onCreate");
        }
        // Closes the start trace; its UUID is not held in onCreateTraceMap at this point, so
        // exitMethod reports it.
        exitMethod();
    }

    public static void activityStop(ApplicationStateEvent applicationStateEvent)
    {
        if (disabled.get())
            return;

        enterMethod(applicationStateEvent.getClassName(),
                applicationStateEvent.getMethodSig(),
                applicationStateEvent.getTypeName());

        Trace trace = threadLocalTrace.get();

        // Stop is matched only by instance hash, which requires an earlier activityStart for the
        // same hash; an unmatched stop trace is popped unreported. The entry is kept, so later
        // start and stop calls reuse the UUID.
        UUID uuid = createdViewWithCode.get().get(applicationStateEvent.getHashCode());

        if (uuid == null)
        {
            AgentLogger.warn("can not find the corresponding onStart！");
            popTrace();
            return;
        }
        trace.setUuID(uuid);
        // A matched stop trace carries the start trace's UUID and is reported by exitMethod.
        exitMethod();
    }

}
