/*
 * Tests the sync service against a local SyncServer loaded from stubs/sync-data.json, on a
 * database built from the app's schema.sql. Whole cycles are started with runCycle and followed
 * through the shared debug log, whose lines mark each step. Single steps run on a created service
 * whose db and apiURL fields are set directly. Cases cover pulling, sending, the session
 * requirement, pulling only newer rows, an unreachable server, a row that cannot be stored,
 * overlapping start commands, and rows added while a send is running.
 */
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

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    private SyncServer server;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, and its URL is written to sync_settings before any
        // service is built.
        server = new SyncServer(0, new File("stubs/sync-data.json"));
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("sync_settings", 0).edit().putString("apiURL", server.url()).commit();
        db = app.openOrCreateDatabase("Indian.db", 0, null);
        // The schema is split on semicolons because execSQL runs one statement; the blank piece
        // after the last semicolon is skipped.
        for (String statement : new String(Files.readAllBytes(Paths.get("src/main/assets/schema.sql"))).split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        // Deleting the log makes every occurrence count start at zero for each test.
        DebugLogger.LOG_FILE.delete();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ServiceController<BackgroundServices> runCycle(String until) throws Exception {
        // startId 1 starts a cycle; the controller is returned so a test can send further start
        // commands to the same service.
        ServiceController<BackgroundServices> service = Robolectric.buildService(BackgroundServices.class).create().startCommand(0, 1);
        waitFor(until, 1);
        return service;
    }

    /**
     * Polls for up to fifteen seconds, idling the main looper between checks, then asserts the
     * exact count with the whole log as the message. More occurrences than expected fail too.
     */
    private static void waitFor(String text, int times) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (occurrences(text) < times && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(log(), times, occurrences(text));
    }

    private static int occurrences(String text) throws Exception {
        // Pattern.quote keeps characters such as '.' in the marker from acting as regex. Limit -1
        // keeps trailing empty pieces, so the count is right even when the marker ends the log:
        // "xAyA" split on "A" gives 3 pieces, so 2 occurrences.
        return log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** A created service on the test's database, as a sync cycle leaves it before one of its steps. */
    private BackgroundServices service() {
        // Only create is called, so no cycle runs by itself, and the test then calls a single step
        // directly.
        BackgroundServices service = Robolectric.buildService(BackgroundServices.class).create().get();
        service.db = db;
        service.apiURL = server.url();
        return service;
    }

    private static String log() throws Exception {
        return DebugLogger.LOG_FILE.exists() ? new String(Files.readAllBytes(DebugLogger.LOG_FILE.toPath())) : "";
    }

    private String one(String query) {
        try (Cursor c = db.rawQuery(query, null)) {
            c.moveToFirst();
            // Reads the first column of the first row as text, which is how counts and
            // group_concat results are compared here.
            return c.getString(0);
        }
    }

    private void signIn() {
        // Session row with agent 7, branch 855 and user 3; cycles that should request data need
        // it.
        db.execSQL("INSERT INTO UserSessionMaster VALUES (7, 855, 3)");
    }

    @Test
    public void cyclePullsTablesAndSendsPendingRows() throws Exception {
        signIn();
        db.execSQL("INSERT INTO AccountMaster(nAcID, nSchID, cFlag, cIsSync, dlastvrdt, EntType) VALUES (5001, 1, 'A', 'Y', '2026-11-01', 60)");
        db.execSQL("INSERT INTO TransactionMaster(nAcId, dVrDate, nVrNo, nCrAmt, nDrAmt, nPaneltyAmt, nDocType, nAmtType, dCreateDate, cFlag, cScrollMode)"
                + " VALUES (5001, '2026-12-12', 1, 100, 0, 0, 1, 1, '2026-12-12 09:00:00', 'A', 'C')");
        db.execSQL("INSERT INTO CustomerMasterNew(nCustId, cFName, cLName, dCreatedate) VALUES (-1, 'Mina', 'O''Hara', '2026-12-12')");
        // Pending local data: a synced account with a collection whose cIsSync is left unset, plus
        // a new customer and account with negative ids that the send step should post and then
        // remove.
        db.execSQL("INSERT INTO AccountMasterNew(nColAgentId, nAcID, nCustID) VALUES (7, -1, -1)");

        runCycle("SyncTP SENDCUST : sync success.");

        assertEquals("2", one("SELECT count(*) FROM SchemeMaster"));
        assertEquals("2", one("SELECT count(*) FROM CodeMaster"));
        assertEquals("101", one("SELECT group_concat(nCustId) FROM CustomerMaster"));
        // Names containing apostrophes check that quotes survive being stored and sent.
        assertEquals("D'Souza", one("SELECT cLName FROM CustomerMaster"));
        assertEquals("O'Brien DDS", one("SELECT OldAccount FROM AccountMaster WHERE nAcID = 5001"));
        assertEquals("5001,5002", one("SELECT group_concat(nAcID) FROM (SELECT nAcID FROM AccountMaster ORDER BY nAcID)"));
        assertEquals("1200", one("SELECT nCurBal FROM AccountMaster WHERE nAcID = 5001"));
        assertEquals("2026-12-02 11:00:00", one("SELECT dlastvrupdate FROM AccountMaster WHERE nAcID = 5002"));
        assertEquals("Y", one("SELECT cIsSync FROM TransactionMaster"));
        assertEquals("5001", server.received("DDS").get(0).get("nAcId"));
        assertEquals("O'Hara", server.received("Custxml").get(0).get("cLName"));
        // received lists the rows the server got under each key; the account row carries
        // nColAgentId 7, the session's agent id.
        assertEquals("7", server.received("Acxml").get(0).get("nColAgentId"));
        // Customers and accounts that were sent are removed from both New tables.
        assertEquals("0", one("SELECT (SELECT count(*) FROM CustomerMasterNew) + (SELECT count(*) FROM AccountMasterNew)"));
    }

    @Test
    public void withoutSessionNothingIsRequested() throws Exception {
        runCycle("SyncDATAScheduler: Scheduler started.");
        // The sleep and idle give any request time to show up in the database or log before the
        // checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", one("SELECT count(*) FROM SchemeMaster"));
        assertTrue(!log().contains("SyncFP SM: sync started."));
    }

    @Test
    public void onlyRowsNewerThanTheLocalMaximumArePulled() throws Exception {
        signIn();
        db.execSQL("INSERT INTO SchemeMaster VALUES (1, 60, 'DDS', 'Kept')");
        // Only server rows newer than the local maximum are added: SchemeMaster gains one row,
        // CodeMaster none, and the kept local names are not overwritten.
        db.execSQL("INSERT INTO CodeMaster VALUES (2, 1, 2, 'Kept', 0)");

        runCycle("SyncTP SENDCUST : sync success.");

        assertEquals("Kept,Loan", one("SELECT group_concat(cSchName) FROM (SELECT cSchName FROM SchemeMaster ORDER BY nSchId)"));
        assertEquals("Kept", one("SELECT group_concat(cCodeName) FROM CodeMaster"));
    }

    @Test
    public void unreachableServerLeavesLocalDataAsItWas() throws Exception {
        signIn();
        // The server is stopped before the cycle, so every request fails.
        server.stop();
        db.execSQL("INSERT INTO CustomerMasterNew(nCustId, cFName) VALUES (-1, 'Mina')");

        runCycle("SyncFP SM: sync started.");
        waitFor("SyncDATAScheduler: request fail.", 1);

        assertEquals("0", one("SELECT count(*) FROM SchemeMaster"));
        // After the failure nothing was pulled, and the pending new customer is still in its
        // table.
        assertEquals("1", one("SELECT count(*) FROM CustomerMasterNew"));
    }

    @Test
    public void aServerRowThatCannotBeStoredKeepsTheLocalCustomer() throws Exception {
        db.execSQL("INSERT INTO CustomerMaster(nCustId, cFName, cFlag) VALUES (101, 'Asha', 'A')");
        BackgroundServices service = service();
        service.SMarray = new JSONArray("[{\"nCustId\": 101, \"cFName\": \"Asha\"}]");

        // doInBackground runs on the test's thread. The server row reuses customer 101 and cannot
        // be stored, and the check is that the existing local row is still there afterwards.
        service.new insertCust().doInBackground();

        assertEquals("Asha", one("SELECT group_concat(cFName) FROM CustomerMaster"));
    }

    @Test
    public void ticksDuringARunningSyncStartNoSecondOne() throws Exception {
        signIn();
        ServiceController<BackgroundServices> service = runCycle("SyncFP SM: sync started.");
        // Start ids 2 and 3 arrive while the first cycle is running. Each must log "sync already
        // running...", and the cycle must start only once.
        service.startCommand(0, 2);
        waitFor("sync already running...", 1);
        service.startCommand(0, 3);
        waitFor("sync already running...", 2);
        waitFor("SyncTP SENDCUST : sync success.", 1);
        assertEquals(log(), 1, occurrences("SyncFP SM: sync started."));
    }

    @Test
    public void onlyTheRowsSentAreMarkedOrDeleted() throws Exception {
        db.execSQL("INSERT INTO SchemeMaster VALUES (1, 60, 'DDS', 'Daily')");
        db.execSQL("INSERT INTO AccountMaster(nAcID, nSchID, cFlag, cIsSync) VALUES (5001, 1, 'A', 'Y')");
        // The same collection insert is reused, so the second copy differs only in being added
        // after the send began.
        String collection = "INSERT INTO TransactionMaster(nAcId, dVrDate, nCrAmt, dCreateDate, cFlag) VALUES (5001, '2026-12-12', 100, '2026-12-12', 'A')";
        db.execSQL(collection);
        db.execSQL("INSERT INTO CustomerMasterNew(nCustId, cFName) VALUES (-1, 'Mina')");
        db.execSQL("INSERT INTO AccountMasterNew(nAcID, nCustID) VALUES (-1, -1)");
        BackgroundServices service = service();

        // The rows with id -2 are added after the send starts, and they must survive, so only the
        // rows that were actually sent are deleted.
        service.sendCustomerMaster();
        db.execSQL("INSERT INTO CustomerMasterNew(nCustId, cFName) VALUES (-2, 'Ravi')");
        db.execSQL("INSERT INTO AccountMasterNew(nAcID, nCustID) VALUES (-2, -2)");
        waitFor("SyncTP SENDCUST : sync success.", 1);
        assertEquals("-2", one("SELECT group_concat(nCustId) FROM CustomerMasterNew"));
        assertEquals("-2", one("SELECT group_concat(nAcID) FROM AccountMasterNew"));

        service.sendTransactions();
        db.execSQL(collection);
        waitFor("SyncTP SENDTRANS: sync success.", 1);
        // In nRecordid order, the collection that was sent is marked Y and the copy added
        // afterwards stays N.
        assertEquals("Y,N", one("SELECT group_concat(cIsSync) FROM (SELECT cIsSync FROM TransactionMaster ORDER BY nRecordid)"));
    }
}
