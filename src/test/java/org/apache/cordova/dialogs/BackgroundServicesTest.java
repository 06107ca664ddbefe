package org.apache.cordova.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    private SyncServer server;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        server = new SyncServer(0, new File("stubs/sync-data.json"));
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("sync_settings", 0).edit().putString("apiURL", server.url()).commit();
        db = app.openOrCreateDatabase("Indian.db", 0, null);
        for (String statement : new String(Files.readAllBytes(Paths.get("src/main/assets/schema.sql"))).split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        DebugLogger.LOG_FILE.delete();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void runCycle(String until) throws Exception {
        Robolectric.buildService(BackgroundServices.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 15000;
        while (!log().contains(until) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(log(), log().contains(until));
    }

    private static String log() throws Exception {
        return DebugLogger.LOG_FILE.exists() ? new String(Files.readAllBytes(DebugLogger.LOG_FILE.toPath())) : "";
    }

    private String one(String query) {
        try (Cursor c = db.rawQuery(query, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private void signIn() {
        db.execSQL("INSERT INTO UserSessionMaster VALUES (7, 855, 3)");
    }

    @Test
    public void cyclePullsTablesAndSendsPendingRows() throws Exception {
        signIn();
        db.execSQL("INSERT INTO AccountMaster(nAcID, nSchID, cFlag, cIsSync, dlastvrdt, EntType) VALUES (5001, 1, 'A', 'Y', '2026-11-01', 60)");
        db.execSQL("INSERT INTO TransactionMaster(nAcId, dVrDate, nVrNo, nCrAmt, nDrAmt, nPaneltyAmt, nDocType, nAmtType, dCreateDate, cFlag, cScrollMode)"
                + " VALUES (5001, '2026-12-12', 1, 100, 0, 0, 1, 1, '2026-12-12 09:00:00', 'A', 'C')");
        db.execSQL("INSERT INTO CustomerMasterNew(nCustId, cFName, cLName, dCreatedate) VALUES (-1, 'Mina', 'O''Hara', '2026-12-12')");
        db.execSQL("INSERT INTO AccountMasterNew(nColAgentId, nAcID, nCustID) VALUES (7, -1, -1)");

        runCycle("SyncTP SENDCUST : sync success.");

        assertEquals("2", one("SELECT count(*) FROM SchemeMaster"));
        assertEquals("2", one("SELECT count(*) FROM CodeMaster"));
        assertEquals("101", one("SELECT group_concat(nCustId) FROM CustomerMaster"));
        assertEquals("5001,5002", one("SELECT group_concat(nAcID) FROM (SELECT nAcID FROM AccountMaster ORDER BY nAcID)"));
        assertEquals("1200", one("SELECT nCurBal FROM AccountMaster WHERE nAcID = 5001"));
        assertEquals("2026-12-02 11:00:00", one("SELECT dlastvrupdate FROM AccountMaster WHERE nAcID = 5002"));
        assertEquals("Y", one("SELECT cIsSync FROM TransactionMaster"));
        assertEquals("5001", server.received("DDS").get(0).get("nAcId"));
        assertEquals("O'Hara", server.received("Custxml").get(0).get("cLName"));
        assertEquals("7", server.received("Acxml").get(0).get("nColAgentId"));
        assertEquals("0", one("SELECT (SELECT count(*) FROM CustomerMasterNew) + (SELECT count(*) FROM AccountMasterNew)"));
    }

    @Test
    public void withoutSessionNothingIsRequested() throws Exception {
        runCycle("SyncDATAScheduler: Scheduler started.");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", one("SELECT count(*) FROM SchemeMaster"));
        assertTrue(!log().contains("SyncFP SM: sync started."));
    }

    @Test
    public void onlyRowsNewerThanTheLocalMaximumArePulled() throws Exception {
        signIn();
        db.execSQL("INSERT INTO SchemeMaster VALUES (1, 60, 'DDS', 'Kept')");
        db.execSQL("INSERT INTO CodeMaster VALUES (2, 1, 2, 'Kept', 0)");

        runCycle("SyncTP SENDCUST : sync success.");

        assertEquals("Kept,Loan", one("SELECT group_concat(cSchName) FROM (SELECT cSchName FROM SchemeMaster ORDER BY nSchId)"));
        assertEquals("Kept", one("SELECT group_concat(cCodeName) FROM CodeMaster"));
    }

    @Test
    public void unreachableServerLeavesLocalDataAsItWas() throws Exception {
        signIn();
        server.stop();
        db.execSQL("INSERT INTO CustomerMasterNew(nCustId, cFName) VALUES (-1, 'Mina')");

        runCycle("SyncFP SM: sync started.");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0", one("SELECT count(*) FROM SchemeMaster"));
        assertEquals("1", one("SELECT count(*) FROM CustomerMasterNew"));
    }
}
