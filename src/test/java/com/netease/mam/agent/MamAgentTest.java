/*
 * Runs the agent under Robolectric through refused and successful starts and a stop. It checks the
 * side effects each leaves: the started flag, the connectivity receiver, the upload_timer thread
 * and the data_to_send table. The "napm" preferences decide whether a start with a secret actually
 * runs: the stored switch applies when its app version matches the installed one.
 */
package com.netease.mam.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.mam.agent.netdiagno.NetDiagnoClient;
import com.netease.mam.agent.util.NetworkMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MamAgentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private boolean receiverRegistered() {
        // Looks through the application's registered receivers for the agent's
        // ConnectionChangeReceiver.
        for (Object wrapper : Shadows.shadowOf(app).getRegisteredReceivers()) {
            if (((org.robolectric.shadows.ShadowApplication.Wrapper) wrapper).broadcastReceiver
                    instanceof NetworkMonitor.ConnectionChangeReceiver) {
                return true;
            }
        }
        return false;
    }

    private static boolean uploadTimerRunning() throws InterruptedException {
        // Waits 200 ms so the timer thread has time to start or end before threads are scanned by
        // name.
        Thread.sleep(200);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("upload_timer")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startAndStop() throws Exception {
        // No secret: start only logs and the agent stays stopped.
        MamAgent agent = MamAgent.setProductKey("k");
        agent.start(app);
        assertFalse(AgentConfig.isStarted());

        try {
            // An empty secret throws at once instead of being stored.
            agent.withSecret("");
            fail("an empty secret is refused");
        } catch (RuntimeException expected) {
        }

        // A stored switch that is off, for this app version, keeps the agent stopped.
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // Stores the installed version code with the switch off, so the stored switch applies to
        // this version.
        app.getSharedPreferences("napm", 0).edit().putInt("appversion", versionCode).putBoolean("isconnect", false).commit();
        agent.withSecret("s").start(app);
        assertFalse(AgentConfig.isStarted());
        assertFalse(receiverRegistered());

        app.getSharedPreferences("napm", 0).edit().putBoolean("isconnect", true).commit();
        agent.start(app);
        assertTrue(AgentConfig.isStarted());
        assertTrue(receiverRegistered());
        assertNotNull(NetDiagnoClient.getInstance());
        assertTrue(uploadTimerRunning());
        // The database manager appears asynchronously; this polls every 20 ms for up to five
        // seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (agent.getConfig().getDbManager() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Opens the agent's database file directly to confirm that start created the data_to_send
        // table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("netease_apm.db").getPath(), null, 0);
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] {"data_to_send"});
        assertEquals(1, cursor.getCount());
        cursor.close();
        db.close();

        // stop reverses each effect checked above: the flag, the receiver and the timer thread.
        agent.stop();
        assertFalse(AgentConfig.isStarted());
        assertFalse(receiverRegistered());
        assertFalse(uploadTimerRunning());
    }
}
