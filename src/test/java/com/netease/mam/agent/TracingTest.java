/*
 * Checks that, with tracing switched on, activity lifecycle calls and methods wrapped in
 * TraceMachine.enterMethod/exitMethod reach the collector as one uploaded batch of traces.
 * configure starts the collector and sets an upload trace size of 4 with a 1 s upload interval,
 * and each test produces four traces before it waits for the upload. uploadedTraces is the shared
 * read path: it waits for the first upload, checks that it holds exactly one batch, and returns
 * that batch's "content" array. Tracing is a setting on the shared MamAgent.get() instance, so
 * @After switches it off again.
 */
package com.netease.mam.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.netease.mam.agent.android.background.ApplicationStateEvent;
import com.netease.mam.agent.android.tracing.TraceMachine;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.CollectorStub;

/** Activity and method tracing. */
public class TracingTest extends AgentTestBase {

    /** An activity whose onCreate the app's build has wrapped. */
    public static class TracedActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The signature given here is joined to the class name with '#' to form the uploaded
            // methodSig, and with a null category activityAndMethodTraces expects the typeName
            // "ViewLoading/foreground".
            TraceMachine.enterMethod(TracedActivity.class.getName(), "onCreate#(Landroid/os/Bundle;)V", null);
            super.onCreate(savedInstanceState);
            // exitMethod runs after super.onCreate, so the trace spans the framework's onCreate,
            // and the test checks that beginTime is not after EndTime.
            TraceMachine.exitMethod();
        }
    }

    @Override
    protected void configure(MamAgent agent) throws Exception {
        startCollector(true);
        // A trace size of 4 matches the four traces each upload test produces: onCreate, onStart,
        // tracedMethod and onStop, or four tracedMethod calls.
        agent.withTracingEnable(true).getConfig().setUploadTraceSize(4);
        agent.getConfig().setUploadInterval(1);
    }

    @After
    public void resetOptions() {
        MamAgent.get().withTracingEnable(false);
    }

    private static void tracedMethod() {
        // The "Database" category comes back as typeName "Database/foreground", and the class and
        // signature are joined as "com.example.Repository#load#()V".
        TraceMachine.enterMethod("com.example.Repository", "load#()V", "Database");
        TraceMachine.exitMethod();
    }

    private JSONArray uploadedTraces() throws Exception {
        await(() -> !collector.received().isEmpty());
        // The body is expected to be a JSON array holding exactly one batch object, and that
        // object's "content" array holds the traces.
        JSONArray batches = new JSONArray(collector.received().get(0).body);
        assertEquals(1, batches.length());
        return batches.getJSONObject(0).getJSONArray("content");
    }

    @Test
    public void activityAndMethodTraces() throws Exception {
        // create() produces the onCreate trace from TracedActivity and start() adds onStart.
        // tracedMethod then adds one trace and stop() adds onStop, which gives four traces in that
        // order.
        ActivityController<TracedActivity> controller = Robolectric.buildActivity(TracedActivity.class).create().start();
        tracedMethod();
        controller.stop();

        JSONArray traces = uploadedTraces();
        assertEquals(4, traces.length());
        String name = TracedActivity.class.getName();
        JSONObject onCreate = traces.getJSONObject(0);
        JSONObject start = traces.getJSONObject(1);
        assertEquals(name + "#onCreate#(Landroid/os/Bundle;)V", onCreate.get("methodSig"));
        assertEquals("ViewLoading/foreground", onCreate.get("typeName"));
        assertEquals(name + "#onStart#()V", start.get("methodSig"));
        // All three lifecycle traces of one activity instance share a viewUUID. The method trace
        // between them is not checked for one.
        assertEquals(onCreate.get("viewUUID"), start.get("viewUUID"));
        assertEquals("com.example.Repository#load#()V", traces.getJSONObject(2).get("methodSig"));
        assertEquals("Database/foreground", traces.getJSONObject(2).get("typeName"));
        assertEquals(name + "#onStop#()V", traces.getJSONObject(3).get("methodSig"));
        assertEquals(onCreate.get("viewUUID"), traces.getJSONObject(3).get("viewUUID"));
        assertTrue(onCreate.getLong("beginTime") <= onCreate.getLong("EndTime"));
        // The body is a one-element array, so stripping its first and last characters ('[' and
        // ']') leaves the batch object, which must carry launchTime.
        assertNotNull(new JSONObject(collector.received().get(0).body.substring(1, collector.received().get(0).body.length() - 1)).get("launchTime"));
    }

    @Test
    public void unmatchedStopIsNotReported() throws Exception {
        // The event names a class and hash code that were never started, so this onStop has no
        // matching start. Together with the stray exitMethod below, it must add no trace, and the
        // four tracedMethod calls alone must fill the batch.
        ApplicationStateEvent event = new ApplicationStateEvent(this);
        event.setClassName("com.example.Unknown");
        event.setHashCode(42);
        event.setMethodSig("onStop#()V");
        TraceMachine.activityStop(event);
        // A method entered before tracing was switched on exits with nothing on the stack.
        TraceMachine.exitMethod();
        for (int i = 0; i < 4; i++) {
            tracedMethod();
        }

        JSONArray traces = uploadedTraces();
        for (int i = 0; i < traces.length(); i++) {
            assertEquals("com.example.Repository#load#()V", traces.getJSONObject(i).get("methodSig"));
        }
    }

    @Test
    public void nothingIsTracedWhenTracingIsOff() throws Exception {
        // Tracing is switched off before restart(). The activity lifecycle and four method calls
        // then run, and after 1.5 s, longer than the 1 s upload interval, neither the "H" store
        // nor the collector may hold anything.
        MamAgent.get().withTracingEnable(false);
        restart();
        Robolectric.buildActivity(TracedActivity.class).create().start().stop();
        for (int i = 0; i < 4; i++) {
            tracedMethod();
        }
        Thread.sleep(1500);
        assertTrue(stored("H").isEmpty());
        assertTrue(collector.received().isEmpty());
    }
}
