/*
 * Tests the rules below the screens. It checks LuxWriter's limits on values and how LuxWriter and
 * LuxReader react to answers that do not match the request. It also checks how ClimatDB keeps
 * history rows, how KVDB stores, defaults and resets settings, and the upgrade of a version 1
 * database. Background tasks are started with execute and run to their end by pumping the main
 * looper in waitFor.
 */
package com.valdatix.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.valdatix.gc.db.ClimatDB;
import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.lux.LuxData;
import com.valdatix.gc.lux.LuxReader;
import com.valdatix.gc.lux.LuxWriter;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class RulesTest extends AppTest {

    /**
     * Pumps the main looper until AsyncTask reports FINISHED, so get() then returns the result of
     * the finished task without blocking.
     */
    private Boolean write(LuxWriter writer) throws Exception {
        writer.execute();
        waitFor(() -> writer.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return (Boolean) writer.get();
    }

    /**
     * The callback does nothing, so tests read the result through get() instead.
     */
    private LuxWriter writer(int port) {
        return new LuxWriter("127.0.0.1", port) {
            public void onResult(Boolean result) {
            }
        };
    }

    @Test
    public void writerClampsTargetAndDifferenceButNotThreshold() throws Exception {
        startController();
        LuxWriter high = writer(controller.getPort());
        // Upper limits: a water target of 65 becomes 600, which is 60.0, and a difference of 5.5
        // becomes 50, while the threshold 75.5 arrives unchanged as 755.
        high.storeWaterTarget(65f);
        high.storeHeatingDiff(5.5f);
        high.storeHeatingThreshold(75.5f);
        assertTrue(write(high));
        assertEquals(600, controller.conf[2]);
        assertEquals(50, controller.conf[1]);
        assertEquals(755, controller.conf[700]);
        LuxWriter low = writer(controller.getPort());
        // Lower limits: 29.9 rises to 300 and -7 to -50, so the target stays within 30.0 to 60.0
        // and the difference within -5.0 to 5.0.
        low.storeWaterTarget(29.9f);
        low.storeHeatingDiff(-7f);
        assertTrue(write(low));
        assertEquals(300, controller.conf[2]);
        assertEquals(-50, controller.conf[1]);
    }

    @Test
    public void answersThatDoNotMatchGiveNoDataAndStopTheWrites() throws Exception {
        AtomicInteger stores = new AtomicInteger();
        try (ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            // Serves each connection until a read fails at the end of its stream, then accepts the
            // next client. Closing the ServerSocket at the end of the try ends this loop.
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket s = server.accept();
                         DataInputStream in = new DataInputStream(s.getInputStream());
                         DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
                        while (true) {
                            int request = in.readInt();
                            int para = in.readInt();
                            // Request code 3002 carries a third int, which is consumed and counted
                            // as one store. The code is echoed back with para + 1, a parameter the
                            // writer did not send.
                            if (request == 3002) {
                                in.readInt();
                                stores.incrementAndGet();
                                out.writeInt(3002);
                                out.writeInt(para + 1);
                            } else {
                                // Any other request gets a different code back: 3004 for 3003, and
                                // 3003 for anything else.
                                out.writeInt(request == 3003 ? 3004 : 3003);
                            }
                            out.flush();
                        }
                    } catch (Exception e) {
                        // next client
                    }
                }
            });
            // Made a daemon so that a thread blocked in accept cannot keep the test JVM running.
            t.setDaemon(true);
            t.start();

            LuxWriter w = writer(server.getLocalPort());
            w.storeWaterTarget(45f);
            w.storeModeWater(2);
            // The write reports failure, and the count of 1 shows that the water mode was never
            // sent after the mismatched answer.
            assertFalse(write(w));
            assertEquals(1, stores.get());

            // Starts non-null, so a null here proves that onResult delivered no data.
            AtomicReference<LuxData> read = new AtomicReference<>(new LuxData());
            LuxReader reader = new LuxReader(app, "127.0.0.1", server.getLocalPort()) {
                public void onResult(LuxData result) {
                    read.set(result);
                }
            };
            reader.execute();
            waitFor(() -> read.get() == null);
        }
    }

    @Test
    public void historyKeepsEveryColumnAndOneSampleAMinute() {
        // Every column gets a distinct value that is not its default, so a swapped column index
        // would show in the asserts.
        LuxData in = new LuxData();
        in.setModeHeating(1);
        in.setModeWater(2);
        in.setVdActiv(true);
        in.setVdMode(5);
        in.setTempDiffHeating(-1.5f);
        in.setTempHeatingThreshold(18f);
        in.setTempOutdoorActual(6.5f);
        in.setTempOutdoorMedian(4.8f);
        in.setTempPostflowActual(30.5f);
        in.setTempPostflowTarget(31f);
        in.setTempPreflow(31.2f);
        in.setTempWaterNow(47.2f);
        in.setTempWaterTarget(48f);
        ClimatDB db = ClimatDB.getInstance(app);
        db.put(in.toContentValues());
        // The second put follows the first at once, so it is expected to replace that row rather
        // than add one, and getStats returns the newer 47.4.
        in.setTempWaterNow(47.4f);
        db.put(in.toContentValues());
        List<LuxData> stats = db.getStats(1);
        assertEquals(1, stats.size());
        LuxData out = stats.get(0);
        assertEquals(1, out.getModeHeating());
        assertEquals(2, out.getModeWater());
        assertTrue(out.isVdActiv());
        assertEquals(5, out.getVdMode());
        assertEquals(-1.5f, out.getTempDiffHeating(), 0f);
        assertEquals(18f, out.getTempHeatingThreshold(), 0f);
        assertEquals(6.5f, out.getTempOutdoorActual(), 0f);
        assertEquals(4.8f, out.getTempOutdoorMedian(), 0f);
        assertEquals(30.5f, out.getTempPostflowActual(), 0f);
        assertEquals(31f, out.getTempPostflowTarget(), 0f);
        assertEquals(31.2f, out.getTempPreflow(), 0f);
        assertEquals(47.4f, out.getTempWaterNow(), 0f);
        assertEquals(48f, out.getTempWaterTarget(), 0f);
    }

    @Test
    public void settingsStayInTheTableAnEmptyValueIsMissingAndResetForgetsThem() throws Exception {
        KVDB db = KVDB.getInstance(app);
        // An empty IP is still stored: hasIP reports false for it, while getIP returns the empty
        // string.
        db.setIP("");
        db.setPort(9000);
        db.setReporting(true);
        // Resetting the singletons makes the next KVDB read from the table rather than from a kept
        // object.
        resetSingletons();
        db = KVDB.getInstance(app);
        assertFalse(db.hasIP());
        assertEquals("", db.getIP());
        assertEquals(9000, db.getPort());
        assertTrue(db.reportingEnabled());
        // The water target was never set, so the default 43 applies.
        assertEquals(43f, db.getWaterTarget(), 0f);
        // reset brings back the default port 8888 and turns reporting off, and these defaults are
        // still there after another reset of the singletons.
        db.reset();
        assertEquals(8888, db.getPort());
        assertFalse(db.reportingEnabled());
        resetSingletons();
        assertEquals(8888, KVDB.getInstance(app).getPort());
    }

    @Test
    public void upgradeFromVersionOneKeepsTheSettings() {
        // Builds a version 1 file by hand that holds only the kv table. Opening it through KVDB
        // runs onUpgrade from 1 to 2, which keeps the ip row and adds ct, so put and getStats work
        // afterwards.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("luxmaster"), null);
        old.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT)");
        old.execSQL("INSERT INTO kv VALUES ('ip', '127.0.0.1')");
        old.setVersion(1);
        old.close();
        assertEquals("127.0.0.1", KVDB.getInstance(app).getIP());
        ClimatDB.getInstance(app).put(new LuxData().toContentValues());
        assertEquals(1, ClimatDB.getInstance(app).getStats(1).size());
    }
}
