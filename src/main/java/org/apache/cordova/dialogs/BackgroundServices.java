/*
 * Keeps a local SQLite database in step with a remote server through a chain of HTTP requests run
 * every two minutes. onStartCommand opens the database, applies the bundled schema, loads the
 * agent session and starts a Timer whose ticks post onto a Handler. A tick that finds no sync
 * running sets issyncfromBPrunning, goes foreground and reads local high-water marks. Each stage
 * then starts the next from its response callback or from an AsyncTask's onPostExecute: schemes,
 * codes, pending transactions sent, customers, four account batches, then new customers and
 * accounts sent. Fields carry the shared state, and SMarray hands each response to its AsyncTask.
 */
package org.apache.cordova.dialogs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.newline.IndianAgent.MainActivity;
import com.newline.IndianAgent.R;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a started service: all work begins in onStartCommand, and nothing here uses the
 * IntentService worker queue. Its fields are shared by the timer task, the HTTP callbacks and the
 * AsyncTask inner classes. A tick starts a chain only while issyncfromBPrunning is false, so the
 * timer never starts a chain on top of one still running.
 */
public class BackgroundServices extends IntentService {
    public Handler mHandler;
    /**
     * Name of the database file opened in invokeWS, and in getUserid when db is still null.
     */
    String DbName="Indian.db";
    /**
     * True from the moment a tick starts a chain until a stage fails or sendCustomerMaster
     * finishes. While it is true, ticks only log, and toggleForeground keeps the service in the
     * foreground.
     */
    boolean issyncfromBPrunning = false;
    /**
     * Single handle shared by all stages, including the AsyncTask bodies that write through it off
     * the main thread.
     */
    SQLiteDatabase db = null;
    /**
     * Highest active nCustId in CustomerMaster, set by checkMaxId and sent as the last argument of
     * App_SyncCustomerMaster.
     */
    int maxCustID=0;
    int maxRecordID=0;
    /**
     * Highest CodeMaster.nSerialNo, set by checkMaxId and passed to App_SyncCodeMAster.
     */
    int maxSerialNO =0;
    /**
     * Starting value only; invokeWS and getUserid replace it with nBranchID from the first
     * UserSessionMaster row.
     */
    int branchID=855;
    int AgID=0;
    /**
     * Stays 0 until a session row is read. The timer task uses UserId > 0 to choose between
     * checkMaxId and getUserid.
     */
    int UserId =0;
    /**
     * Highest SchemeMaster.nSchid, set by checkMaxId and passed to App_SyncSchemeMaster.
     */
    int MaxSchid =0;
    /**
     * Highest TransactionMaster.nRecordid as read by checkMaxId, or 0 when the table is empty.
     */
    int maxrecorodid =0;
    /**
     * Latest dlastvrdt of active accounts with EntType 51 to 100 other than 70, kept as text. The
     * string "0" means there is no such account, and then the first and second account requests
     * leave out their third argument.
     */
    String maxAcID="0";
    /**
     * Same kind of watermark for EntType 101 to 200, used by the third and fourth account
     * requests.
     */
    String maxAcID2="0";
    /**
     * Fallback endpoint; invokeWS replaces it with the apiURL value in the sync_settings
     * preferences when one is stored. Every request of the chain posts to it.
     */
    String apiURL = "http://203.0.113.10:3018/executequeryIndian";
    /**
     * Hand-off between a stage's response callback and its AsyncTask, and each onPostExecute
     * resets it to an empty array before starting the next stage. Stages run one after another, so
     * only one array is in use at a time.
     */
    JSONArray SMarray=null;
    /**
     * Periodic driver created by syncfromBPscheduler and cancelled there and in onDestroy.
     */
    Timer timer = null;
    /**
     * Passes the name IntentService gives its worker thread.
     */
    public BackgroundServices() {
        super("Worker");
    }
    /**
     * Returns true when ConnectivityManager reports any active network, without checking that it
     * is connected or can reach the server. A request that then fails ends the chain through
     * SyncResponseHandler.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
    /**
     * Escapes a value for an XML attribute, replacing & first so the entities added afterwards are
     * not escaped twice. Example: a<b's becomes a&lt;b&apos;s, and a null cursor value becomes the
     * text "null". Because ' becomes &apos;, the result holds no single quote that could end the
     * SQL string literal the XML is sent in.
     */
    private static String xmlAttr(String value) {
        if (value == null) {
            return "null";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    /** The values of these keys of a server row, as SQL parameters; a JSON null is SQL NULL. */
    private static Object[] params(JSONObject row, String... keys) throws JSONException {
        Object[] values = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // A JSON null is the JSONObject.NULL sentinel, so an identity check catches it. Other
            // values go through getString, which turns a number such as 5 into "5". A missing key
            // makes get throw JSONException, which callers catch row by row.
            values[i] = row.get(keys[i]) == JSONObject.NULL ? null : row.getString(keys[i]);
        }
        return values;
    }
    /**
     * VALUES tail for the AccountMaster insert: 28 placeholders, plus the literals 'A' for cFlag
     * and 'Y' for cIsSync, in the column order of the insert statement.
     */
    private static final String ACCOUNT_VALUES = " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A',?,?,?,?,?,'Y',?,?,?)";
    /**
     * Server keys are bound in placeholder order, so position and not name decides the column:
     * cMode fills cPRDMode and lastvrdttm fills dlastvrdt. A new key needs a matching placeholder
     * in ACCOUNT_VALUES and a column in the insert.
     */
    private static final String[] ACCOUNT_KEYS = {"nAcID", "nCustID", "cAccCode", "dOpeningDate", "cAcStatus", "nBranchID",
            "nSchID", "nHolderTYpe", "cLinkAcNo", "nAgentId", "nAgentLevelId", "AgentPath", "cMode", "dDateofEffect", "dEnddt",
            "dFirstEmidt", "nEmi", "nPRD", "nPrincipalAmt", "nCurBal", "nColAgentID", "Totalcredit", "Instmode", "OldAccount",
            "Plancode", "lastvrdttm", "Penalty", "EntType"};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no network at start, no timer is created until the next start command arrives. Each
        // call with a network runs invokeWS again, which replaces any running timer. The intent is
        // not handed to the superclass, so onHandleIntent is not reached from here.
        if(isNetworkConnected()){
            invokeWS();
        }
        // Asks the system to recreate the service after it is killed, which runs onStartCommand
        // again.
        return START_STICKY;
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops further ticks; requests or AsyncTasks already under way are not cancelled here.
        if (timer != null) {
            timer.cancel();
        }
        Toast.makeText(this, "Service Destroyed", Toast.LENGTH_LONG).show();
    }
    /**
     * Left empty because the work comes from onStartCommand and the timer, not from queued
     * intents.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }

    /**
     * Returning null means no client can bind; the service is used only as a started service.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Posts a notification with the default notification sound that opens MainActivity when tapped
     * and clears itself on tap.
     */
    public void addNotification(String title,String message){
        Context context = getApplicationContext();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSound(soundUri)
                        .setAutoCancel(true);
        Intent resultIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it on each
        // call.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            // Notification id 0 makes each call replace the previous notification instead of
            // adding another. Exceptions from notify are ignored.
            mNotificationManager.notify(0, mBuilder.build());
        }catch (Exception ex){
        }
    }
    /**
     * Prepares the database and session, then starts the scheduler. Any exception, such as a
     * failing schema statement or a non-numeric nAgId, is logged and leaves no timer running.
     */
    public void invokeWS() {
        try {
            // Blocks the calling thread for two seconds before the database is opened.
            SystemClock.sleep(2000);
            db = openOrCreateDatabase(DbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            // Read on every start, so a changed preference takes effect the next time the service
            // is started.
            apiURL = getSharedPreferences("sync_settings", MODE_PRIVATE).getString("apiURL", apiURL);
            // Runs before the session query so that UserSessionMaster exists even on a fresh
            // database.
            createMissingTables(db);
            Cursor c = db.rawQuery("SELECT nAgId,nBranchID,nUserId FROM UserSessionMaster", null);
            // Only the first session row is used. With none, UserId stays 0 and each tick goes
            // through getUserid instead.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                String AgID1 = c.getString(0);
                String BranchID1 = c.getString(1);
                UserId =c.getInt(2);
                AgID = Integer.parseInt(AgID1);
                branchID = Integer.parseInt(BranchID1);
            }
            if (c != null) c.close();
            // Reached only when every step above succeeded; otherwise the catch below runs and no
            // timer is created.
            syncfromBPscheduler(db);
        } catch (Exception e) {
            // Clears the busy flag and leaves the foreground in case an earlier chain set them.
            issyncfromBPrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("INVOKE WS ERROR: " + e.getMessage());
        }
    }
    /**
     * Splits the schema.sql asset on semicolons and executes each non-empty statement. It runs on
     * every invokeWS, so each statement must succeed against an existing database, because a
     * failure throws out of invokeWS. A semicolon inside a literal or a trigger body would split
     * that statement in two.
     */
    private void createMissingTables(SQLiteDatabase db) throws IOException {
        Scanner schema = new Scanner(getAssets().open("schema.sql"), "UTF-8").useDelimiter(";");
        while (schema.hasNext()) {
            String statement = schema.next().trim();
            if (statement.length() > 0) {
                db.execSQL(statement);
            }
        }
    }
    /**
     * Fallback for a tick when no user is loaded yet. It reads the session and, if a row exists,
     * continues the chain with checkMaxId.
     */
    public void getUserid(){
        try {
            // Opens the database only when invokeWS left no handle.
            if (db == null) db = openOrCreateDatabase(DbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            Cursor c = db.rawQuery("SELECT nAgId,nBranchID,nUserId FROM UserSessionMaster", null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                String AgID1 = c.getString(0);
                String BranchID1 = c.getString(1);
                UserId =c.getInt(2);
                AgID = Integer.parseInt(AgID1);
                branchID = Integer.parseInt(BranchID1);
                checkMaxId(db);
            }else{
                // With no session row, this run ends so the next tick can try again.
                issyncfromBPrunning = false;
                toggleForeground();
            }
            if (c != null) c.close();
        }catch (Exception e){
            issyncfromBPrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("getUserid ERROR: " + e.getMessage());
        }

    }
    /**
     * Reads six local high-water marks in one query and then starts the network chain with
     * syncSchemeMaster.
     */
    public void checkMaxId(SQLiteDatabase db){
        try {
            String qry = "";
            // UNION ALL of six aggregate SELECTs that each give one row. The rows are read by
            // position below, so their order must stay in step with the assignments. The two
            // account rows use ifnull to give '0' when nothing matches.
            qry = qry + "select ifnull(max(dlastvrdt),'0') 'maxAcid1' from AccountMaster where cFlag='A' and Enttype between 51 and 100 and EntType !=70   union all ";
            qry = qry + "select ifnull(max(dlastvrdt),'0') 'maxAcid1' from AccountMaster where cFlag='A' and Enttype between 101 and 200 union all ";
            qry = qry + "select max(nCustId) 'maxAcid1' from CustomerMaster where cFlag='A' union all ";
            qry = qry + "select ifnull(max(nRecordid),0) 'maxAcid1' from TransactionMaster union all ";
            qry = qry + "select max(nSerialNo) 'maxAcid1' from CodeMaster UNION ALL ";
            qry = qry + "select max(nSchid) 'maxAcid1' from Schememaster  ";
            Cursor c = db.rawQuery(qry, null);
            // Row 1 goes to maxAcID and row 2 to maxAcID2, then maxCustID, maxrecorodid,
            // maxSerialNO and MaxSchid in that order.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                maxAcID = c.getString(0);
                c.moveToNext();
                maxAcID2 = c.getString(0);
                c.moveToNext();
                maxCustID = c.getInt(0);
                c.moveToNext();
                maxrecorodid = c.getInt(0);
                c.moveToNext();
                maxSerialNO = c.getInt(0);
                c.moveToNext();
                MaxSchid = c.getInt(0);
                c.close();
                // Starts the network chain only once all six marks are set, since later stages
                // read them.
                syncSchemeMaster();
            }
        }catch (Exception ex){
            issyncfromBPrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("CHECK MAXID ERROR: " + ex.getMessage());
        }

    }
    /**
     * Replaces any earlier timer with one that fires at once and then every two minutes. Each tick
     * posts its work to handler.
     */
    public void syncfromBPscheduler(final SQLiteDatabase db) {
        // Bound to the Looper of the calling thread, so the tick body runs there rather than on
        // the Timer's own thread.
        final Handler handler = new Handler();
        // Cancelling first stops a repeated start command from leaving two timers ticking.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        TimerTask doAsyncTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            DebugLogger.WriteToFile("SyncDATAScheduler: Scheduler started.");
                            // While a chain is in progress this tick only logs, so chains started
                            // by the timer never overlap.
                            if (!issyncfromBPrunning) {
                                if (isNetworkConnected()) {
                                    // Set before any work so a tick that arrives during the chain
                                    // is skipped.
                                    issyncfromBPrunning = true;
                                    toggleForeground();
                                    // UserId > 0 means a session was read earlier, so the session
                                    // query is skipped.
                                    if (UserId > 0)
                                        checkMaxId(db);
                                    else
                                        getUserid();
                                } else {
                                    DebugLogger.WriteToFile("SyncDATAScheduler: No connectivity found.");
                                    issyncfromBPrunning = false;
                                    toggleForeground();
                                }
                            }else{
                                DebugLogger.WriteToFile("SyncDATAScheduler: sync already running...");
                            }
                        } catch (Exception e) {
                            // An unexpected error ends this run, so the next tick can start a new
                            // chain.
                            DebugLogger.WriteToFile("SyncDATAScheduler: error: "+e.getMessage());
                            issyncfromBPrunning = false;
                            toggleForeground();
                        }
                    }
                });
            }
        };
        timer.schedule(doAsyncTask, 0, 120000);//execute in every 2min
    }
    /**
     * Ties the foreground state to issyncfromBPrunning. While a chain runs, the service is in the
     * foreground under notification id 42; otherwise that notification is removed. Call it after
     * every change to the flag.
     */
    private void toggleForeground(){
        if(!issyncfromBPrunning){
            try {
                // Errors from stopForeground are ignored, so this can be called when the service
                // is not in the foreground.
                stopForeground(true);
            }catch (Exception ee){}
        }
        else {
            Notification notification = new Notification();
            // The same id 42 on each call keeps a single foreground notification.
            startForeground(42, notification);
        }
    }
    /** Ends the running sync when a request fails or is not answered with an object, so the next tick starts again. */
    abstract class SyncResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            syncFailed(throwable);
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            syncFailed(throwable);
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            syncFailed(throwable);
        }
        /**
         * Only the JSONObject onSuccess, which each request overrides, lets the chain go on. A
         * top-level array or a plain string reply stops it here.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            syncFailed(response);
        }
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            syncFailed(responseString);
        }
        private void syncFailed(Object reason) {
            DebugLogger.WriteToFile("SyncDATAScheduler: request fail. " + reason);
            // The flag is cleared before toggleForeground so that the call takes the service out
            // of the foreground.
            issyncfromBPrunning = false;
            toggleForeground();
        }
    }
    /**
     * First request of the chain. With MaxSchid 7 it posts querys = exec App_SyncSchemeMaster 7,
     * and insertSm stores the msg array of the reply.
     */
    public void syncSchemeMaster(){
        DebugLogger.WriteToFile("SyncFP SM: sync started.");
        RequestParams params = new RequestParams();
        params.put("querys", "exec App_SyncSchemeMaster " + MaxSchid);
        AsyncHttpClient syncHttpClient = new AsyncHttpClient();
        syncHttpClient.post(this.apiURL, params, new SyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A reply without a msg array throws here and ends the chain.
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP SM: sync success with "+SMarray.length()+" records.");
                    new insertSm().execute();
                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP SM: sync fail. "+e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }
    /**
     * Second request, keyed by maxSerialNO. insertCm stores the reply and then starts
     * sendTransactions.
     */
    public void syncCodeMaster(){
        RequestParams params = new RequestParams();
        params.put("querys", "exec App_SyncCodeMAster "+maxSerialNO);
        AsyncHttpClient syncHttpClient = new AsyncHttpClient();
        syncHttpClient.post(this.apiURL, params, new SyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP Cm: sync success with "+SMarray.length()+" records.");
                    new insertCm().execute();
                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP CM: sync fail. "+e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }
    /**
     * Pushes every local transaction with cIsSync='N' as one batch of DDS elements and marks the
     * sent rows 'Y' when the server answers msg "1". It moves on to syncCustomerMaster after any
     * object reply, and directly when nothing is pending.
     */
    public void sendTransactions(){
        // The inner joins drop transactions whose account or scheme is not stored locally, so
        // those rows stay 'N' and are not sent. Rows come in creation order. The column indexes
        // below follow this SELECT list, with nRecordid at 13 and nEntType at 6 not sent.
        String qry = "SELECT Tm.dVrDate 'dVrDate',Tm.nCrAmt 'nCrAmt', ifnull(Tm.nPaneltyAmt,0) 'nPaneltyAmt',Tm.nAcId 'nAcId',Tm.nVrNo 'nVrNo',Tm.cIsSync 'cIsSync',Sm.nEntType,Tm.nDrAmt 'nDrAmt',Tm.nDocType 'nDocType',Tm.nAmtType 'nAmtType',Tm.dCreateDate 'dCreateDate',Tm.cFlag 'cFlag',Tm.cScrollMode 'cScrollMode',Tm.nRecordid FROM TransactionMaster Tm INNER JOIN AccountMaster Am ON Tm.nAcId=Am.nAcID  inner join SchemeMaster Sm  on Sm.nSchId = Am.nSchID WHERE Tm.cIsSync='N' ORDER BY datetime(Tm.dCreatedate) ";
        Cursor c = db.rawQuery(qry, null);
        String bulkInsQry = "";
        // Holds the ids put into this batch, so after success only those rows are marked, even if
        // new transactions are added meanwhile.
        final List<Long> sentIds = new ArrayList<>();
        if (c != null && c.getCount() > 0) {
            DebugLogger.WriteToFile("SyncTP SENDTRANS: total pending records "+c.getCount());
            try {
                if (c.moveToFirst()) {
                    do {
                        // Each attribute value sits between two single quotes because the whole
                        // batch goes inside one single-quoted SQL literal, where '' stands for one
                        // quote. The server therefore sees nAcId='…'.
                        bulkInsQry = bulkInsQry + "<DDS nAcId=''"+xmlAttr(c.getString(3))+"'' nRcptAmt=''"+xmlAttr(c.getString(1))+"'' ";
                        bulkInsQry = bulkInsQry + " Panelty=''"+xmlAttr(c.getString(2))+"'' ";
                        bulkInsQry = bulkInsQry + " dVrDate=''"+xmlAttr(c.getString(0))+"'' nVrNo=''"+xmlAttr(c.getString(4))+"'' nDrAmt=''"+xmlAttr(c.getString(7))+"''";
                        bulkInsQry = bulkInsQry + " nDocType=''"+xmlAttr(c.getString(8))+"'' nAmtType=''"+xmlAttr(c.getString(9))+"'' dCreateDate=''"+xmlAttr(c.getString(10))+"''";
                        bulkInsQry = bulkInsQry + " cFlag=''"+xmlAttr(c.getString(11))+"'' cIsSync=''"+xmlAttr(c.getString(5))+"'' ";
                        bulkInsQry = bulkInsQry + " cScrollMode=''"+xmlAttr(c.getString(12))+"'' />";
                        sentIds.add(c.getLong(13));
                    } while (c.moveToNext());
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            // The batch is empty when no row could be read, and the chain then moves on without a
            // request.
            if(!bulkInsQry.isEmpty()) {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: ready to send "+c.getCount()+" records.");
                AsyncHttpClient bulkSyncHttpClient = new AsyncHttpClient();
                RequestParams bulkSyncParams = new RequestParams();
                // With UserId 4 the text sent is exec App_InsertDDSScroll_new1 '<DDS .../><DDS
                // .../>',4.
                bulkSyncParams.put("querys", "exec App_InsertDDSScroll_new1 '" + bulkInsQry + "'," + UserId);
                bulkSyncHttpClient.post(this.apiURL, bulkSyncParams, new SyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            SMarray = response.getJSONArray("msg");
                            // Any other answer leaves the rows at 'N', so they are sent again in a
                            // later chain.
                            if (SMarray.getJSONObject(0).getString("msg").equals("1")) {
                                DebugLogger.WriteToFile("SyncTP SENDTRANS: sync success.");
                                // One UPDATE runs per sent id, matching the row by nRecordid.
                                String updQry = "UPDATE TransactionMaster SET cIsSync='Y' WHERE cIsSync='N' and nRecordid=?";
                                for (Long id : sentIds) {
                                    db.execSQL(updQry, new Object[]{id});
                                }
                            }
                        } catch (JSONException e) {
                            DebugLogger.WriteToFile("SyncTP SENDTRANS: sync error "+e.getMessage());
                        }
                        // The chain goes on whether or not the marking succeeded; only a failed
                        // request ends it, through SyncResponseHandler.
                        syncCustomerMaster();
                    }
                });
            }
            else{
                syncCustomerMaster();
            }
        }else{
            syncCustomerMaster();
        }
        // Closed after the request is posted; the callback uses sentIds, not the cursor.
        if (c != null) c.close();
    }
    /**
     * Pulls customers for the agent and branch. With AgID 12, branchID 3 and maxCustID 150 it
     * sends exec App_SyncCustomerMaster 12,3,150, and insertCust stores the reply.
     */
    public void syncCustomerMaster(){
        RequestParams paramCust = new RequestParams();
        paramCust.put("querys", "exec App_SyncCustomerMaster "+AgID+","+branchID+","+maxCustID);
        AsyncHttpClient CustHttpClient = new AsyncHttpClient();
        CustHttpClient.post(this.apiURL, paramCust, new SyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP CUST: sync success with "+SMarray.length()+" records.");
                    new insertCust().execute();
                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP CUST: sync fail. "+e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }
    /**
     * First account request, on the EntType 51 to 100 watermark. With AgID 12 and branchID 3 it
     * sends exec App_SyncAccountMaster1 12,3 when maxAcID is "0", and exec App_SyncAccountMaster1
     * 12,3,'X' for a watermark X. insertAm1 stores the rows.
     */
    public void syncAccountMaster1(){
        RequestParams paramAcc = new RequestParams();
        String sycQry="";
        if(maxAcID.equals("0")){
            sycQry="exec App_SyncAccountMaster1 "+AgID+","+branchID;
        }else{
            sycQry="exec App_SyncAccountMaster1 "+AgID+","+branchID+",'"+maxAcID+"'";
        }
        paramAcc.put("querys", sycQry);
        AsyncHttpClient AccHttpClient = new AsyncHttpClient();
        AccHttpClient.post(this.apiURL, paramAcc, new SyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM: sync success with Account "+SMarray.length()+" records.");
                    new insertAm1().execute();
                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP AM: sync fail. "+e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }
    /**
     * Second account request, on the same maxAcID watermark as syncAccountMaster1. Its rows update
     * balances in insertAmUpdate1 rather than inserting accounts.
     */
    public void syncAccountMasterUpdate1(){
        RequestParams paramAccUpd = new RequestParams();
        String sycQry="";
        if(maxAcID.equals("0")){
            sycQry="exec App_SyncAccountMaster2 "+AgID+","+branchID;
        }else{
            sycQry="exec App_SyncAccountMaster2 "+AgID+","+branchID+",'"+maxAcID+"'";
        }
        paramAccUpd.put("querys", sycQry);
        AsyncHttpClient accUpdHttpClient = new AsyncHttpClient();
        accUpdHttpClient.post(this.apiURL, paramAccUpd, new SyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM2: sync success with Account "+SMarray.length()+" records.");
                    new insertAmUpdate1().execute();
                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP AM2: sync fail. "+e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }
    /**
     * Third account request, built like syncAccountMaster1 but from maxAcID2. insertAm2 stores the
     * rows.
     */
    public void syncAccountMaster3(){
        RequestParams parm = new RequestParams();
        String sycQry="";
        if(maxAcID2.equals("0")){
            sycQry="exec App_SyncAccountMaster3 "+AgID+","+branchID;
        }else{
            sycQry="exec App_SyncAccountMaster3 "+AgID+","+branchID+",'"+maxAcID2+"'";
        }
        parm.put("querys", sycQry);
        AsyncHttpClient accHttpClient = new AsyncHttpClient();
        accHttpClient.post(this.apiURL, parm, new SyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM 3: sync success with Account "+SMarray.length()+" records.");
                    new insertAm2().execute();
                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP AM: sync fail. "+e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }
    /**
     * Fourth account request, on maxAcID2. insertAmUpdate2 applies the balance updates and then
     * starts sendCustomerMaster.
     */
    public void syncAccountMasterUpdate2(){
        RequestParams parmUpd = new RequestParams();
        String sycQry1="";
        if(maxAcID2.equals("0")){
            sycQry1="exec App_SyncAccountMaster4 "+AgID+","+branchID;
        }else{
            sycQry1="exec App_SyncAccountMaster4 "+AgID+","+branchID+",'"+maxAcID2+"'";
        }
        parmUpd.put("querys", sycQry1);
        AsyncHttpClient accUpdHttpClient = new AsyncHttpClient();
        accUpdHttpClient.post(this.apiURL, parmUpd, new SyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM2: sync success with Account "+SMarray.length()+" records.");
                    new insertAmUpdate2().execute();
                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP AM2: sync fail. "+e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }
    /**
     * Last stage. It sends the pending rows of CustomerMasterNew and AccountMasterNew in one
     * request, deletes the sent rows once the server answers msg "1", and ends the chain.
     */
    public void sendCustomerMaster(){
        DebugLogger.WriteToFile("SyncTP SENDCUST: sync started.");
        // rowid is added as the last column so that each sent row can be deleted by it later. The
        // other indexes follow the table's column order, so any change to that order shifts the
        // fields sent.
        String qry="SELECT *, rowid FROM CustomerMasterNew WHERE cIsSync='N'";
        Cursor c = db.rawQuery(qry, null);
        String bulkCust = "<Custxml>";
        final List<Long> sentCustomers = new ArrayList<>();
        if (c != null && c.getCount() > 0) {
            int ii=0;
            DebugLogger.WriteToFile("SyncTP SENDCUST: "+c.getCount()+" records pending");
            try {
                if (c.moveToFirst()) {
                    do {
                        ii=ii+1;
                        // Column indexes 14 and 26 are not sent.
                        bulkCust = bulkCust + "<Custxml nCustId=''"+xmlAttr(c.getString(0))+"'' cFName=''"+xmlAttr(c.getString(1))+"'' cLName=''"+xmlAttr(c.getString(2))+"'' cFatherName=''"+xmlAttr(c.getString(3))+"'' ";
                        bulkCust = bulkCust + " dDob=''"+xmlAttr(c.getString(4))+"'' nAge=''"+xmlAttr(c.getString(5))+"'' cGender=''"+xmlAttr(c.getString(6))+"'' cAddress=''"+xmlAttr(c.getString(7))+"'' nStateId=''"+xmlAttr(c.getString(8))+"'' ";
                        bulkCust = bulkCust + " nDistrictId=''"+xmlAttr(c.getString(9))+"'' nCityId=''"+xmlAttr(c.getString(10))+"'' cPIN=''"+xmlAttr(c.getString(11))+"'' cPhone=''"+xmlAttr(c.getString(12))+"'' nBranchId=''"+xmlAttr(c.getString(13))+"'' ";
                        bulkCust = bulkCust + " cMaritalStatus=''"+xmlAttr(c.getString(15))+"'' nIdProofId=''"+xmlAttr(c.getString(16))+"'' cIdProofValue=''"+xmlAttr(c.getString(17))+"'' nAddProofId=''"+xmlAttr(c.getString(18))+"'' ";
                        bulkCust = bulkCust + " cAddProofValue=''"+xmlAttr(c.getString(19))+"'' cNomineeName=''"+xmlAttr(c.getString(20))+"'' nNomineeRelation=''"+xmlAttr(c.getString(21))+"'' nNomineeAge=''"+xmlAttr(c.getString(22))+"'' ";
                        bulkCust = bulkCust + " cNomineeAddress=''"+xmlAttr(c.getString(23))+"'' cMemberType=''"+xmlAttr(c.getString(24))+"'' cPan=''"+xmlAttr(c.getString(25))+"'' dCreatedate=''"+xmlAttr(c.getString(27))+"'' cRel=''"+xmlAttr(c.getString(28))+"'' ";
                        bulkCust = bulkCust + " nShareAmt=''"+xmlAttr(c.getString(29))+"'' nAdmissionFees=''"+xmlAttr(c.getString(30))+"'' nMembershipFees=''"+xmlAttr(c.getString(31))+"'' cCustType=''"+xmlAttr(c.getString(32))+"''  />";
                        sentCustomers.add(c.getLong(c.getColumnCount() - 1));
                    } while (c.moveToNext());
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            DebugLogger.WriteToFile("SyncTP SENDCUST: "+ii+" records will be send.");
        }
        // The root element is closed even when there are no rows, so an empty batch is
        // <Custxml></Custxml>.
        bulkCust = bulkCust + "</Custxml>";
        if (c != null) c.close();
        String qry1="SELECT *, rowid FROM AccountMasterNew WHERE cIsSync='N'";
        Cursor c1 = db.rawQuery(qry1, null);
        String bulkAc = "<Acxml>";
        final List<Long> sentAccounts = new ArrayList<>();
        if (c1 != null && c1.getCount() > 0) {
            int ii=0;
            DebugLogger.WriteToFile("SyncTP SENDCUST AC: "+c1.getCount()+" records pending.");
            try {
                if (c1.moveToFirst()) {
                    do {
                        ii=ii+1;
                        // Account fields are taken out of column order: index 1 goes to
                        // nColAgentId and index 6 to cAcStatus.
                        bulkAc = bulkAc + "<Acxml nAcID=''"+xmlAttr(c1.getString(2))+"'' nCustID=''"+xmlAttr(c1.getString(3))+"'' nBranchID=''"+xmlAttr(c1.getString(7))+"'' ";
                        bulkAc = bulkAc + " nSchID=''"+xmlAttr(c1.getString(8))+"'' nHolderTYpe=''"+xmlAttr(c1.getString(9))+"'' cPRDMode=''"+xmlAttr(c1.getString(14))+"'' ";
                        bulkAc = bulkAc + " dDateofEffect=''"+xmlAttr(c1.getString(15))+"'' dEnddt=''"+xmlAttr(c1.getString(16))+"'' nPRD=''"+xmlAttr(c1.getString(19))+"'' nPrincipalAmt=''"+xmlAttr(c1.getString(20))+"''  ";
                        bulkAc = bulkAc + " iIntRate=''"+xmlAttr(c1.getString(23))+"'' nMaturityAmt=''"+xmlAttr(c1.getString(24))+"'' cNomineeName=''"+xmlAttr(c1.getString(25))+"'' nNomineeRelation=''"+xmlAttr(c1.getString(26))+"''  ";
                        bulkAc = bulkAc + " nNomineeAge=''"+xmlAttr(c1.getString(27))+"'' cNomineeAddress=''"+xmlAttr(c1.getString(28))+"''  cMinorName=''"+xmlAttr(c1.getString(29))+"'' cAcType=''"+xmlAttr(c1.getString(31))+"'' cAcStatus=''"+xmlAttr(c1.getString(6))+"'' nAdditionalAmt=''"+xmlAttr(c1.getString(33))+"'' nMeetingPlace=''"+xmlAttr(c1.getString(34))+"'' nColGroup=''"+xmlAttr(c1.getString(30))+"'' nAgentId=''"+xmlAttr(c1.getString(11))+"'' nColAgentId=''"+xmlAttr(c1.getString(1))+"'' />";
                        sentAccounts.add(c1.getLong(c1.getColumnCount() - 1));
                    } while (c1.moveToNext());
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            DebugLogger.WriteToFile("SyncTP SENDCUST AC: "+ii+" will be send.");
        }
        bulkAc = bulkAc + "</Acxml>";
        if (c1 != null) c1.close();
        AsyncHttpClient bulkSyncHttpClient = new AsyncHttpClient();
        RequestParams bulkSyncParams = new RequestParams();

        // Posted even when both batches are empty. The reply handler is where the chain ends, so
        // skipping the request would leave issyncfromBPrunning set.
        bulkSyncParams.put("querys", "exec App_InsertProvisionAccount '" + bulkCust + "','" + bulkAc + "'," + UserId);
        bulkSyncHttpClient.post(this.apiURL, bulkSyncParams, new SyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    SMarray = response.getJSONArray("msg");
                    // The sent rows are removed only on msg "1". Other rows stay 'N' and go out
                    // again with the next chain.
                    if (SMarray.getJSONObject(0).getString("msg").equals("1")) {
                        DebugLogger.WriteToFile("SyncTP SENDCUST : sync success.");
                        for (Long id : sentCustomers) {
                            db.execSQL("Delete from CustomerMasterNew WHERE cIsSync='N' and rowid=?", new Object[]{id});
                        }
                        for (Long id : sentAccounts) {
                            db.execSQL("Delete from AccountMasterNew WHERE cIsSync='N' and rowid=?", new Object[]{id});
                        }
                    }
                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncTP SENDCUST: sync error "+e.getMessage());
                }
                // Runs after any object reply, successful or not, closing the chain and taking the
                // service out of the foreground.
                issyncfromBPrunning = false;
                toggleForeground();
            }
        });

    }
    /**
     * Stores the rows of syncAccountMaster1 in AccountMaster with one delete and one insert per
     * row, then starts syncAccountMasterUpdate1. doInBackground reads SMarray on a worker thread,
     * while onPostExecute runs on the main thread.
     */
    class insertAm1 extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... urls) {
            DebugLogger.WriteToFile("SyncFP AM one: Sqlite db DML operation started Account");
            // An empty reply goes straight to onPostExecute.
            if(SMarray.length()>0){
                String query="";
                int inserted =0;
                for(int r=0; r<SMarray.length(); ++r)
                {
                    inserted=inserted+1;
                    try {
                        JSONObject jsonObject = SMarray.getJSONObject(r);
                        // Only a copy already marked cIsSync='Y' is removed. A local row in any
                        // other state is kept, and whether the insert then fails depends on the
                        // table's constraints.
                        String delqry="DELETE FROM  AccountMaster WHERE  cIsSync='Y' and nAcID=?";
                        query=ACCOUNT_VALUES;
                        // The arguments are built before the delete, so a row with a missing key
                        // throws before its local copy is removed.
                        Object[] args = params(jsonObject, ACCOUNT_KEYS);
                        db.execSQL(delqry, params(jsonObject, "nAcID"));
                        String insQry="INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe,cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt,nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt,Penalty,EntType) VALUES "+query;
                        db.execSQL(insQry, args);
                    } catch (SQLiteException s) {
                        inserted = inserted - 1;
                        // The logged statement shows the placeholders, not the row's values.
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  "+"INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe,cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt,nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt,Penalty,EntType) VALUES "+query+ " error :"+s.getMessage());
                    }
                    catch (JSONException e) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  "+"INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe,cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt,nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt,Penalty,EntType) VALUES "+query+ " error :"+e.getMessage());
                    }catch (Exception ex){
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  "+"INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe,cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt,nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt,Penalty,EntType) VALUES "+query+ " error :"+ex.getMessage());
                    }

                }
                if(inserted>0){
                    DebugLogger.WriteToFile("SyncFP AM: "+inserted+" record inserted");
                }
            }
            return "";
        }
        @Override
        protected void onPostExecute(String response) {
            // Cleared before the next request so the next task never stores a stale array.
            SMarray=new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP AM two: started requesting.");
                syncAccountMasterUpdate1();
            }
            else{
                DebugLogger.WriteToFile("SyncTP AM: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }
    /**
     * Does the same per-row replace as insertAm1 for the rows of syncAccountMaster3, then starts
     * syncAccountMasterUpdate2.
     */
    class insertAm2 extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... urls) {
            DebugLogger.WriteToFile("SyncFP AM 3: Sqlite db DML operation started Account");
            if(SMarray.length()>0){
                String query="";
                int inserted =0;
                for(int r=0; r<SMarray.length(); ++r)
                {
                    inserted=inserted+1;
                    try {
                        JSONObject jsonObject = SMarray.getJSONObject(r);
                        String delqry="DELETE FROM  AccountMaster WHERE  cIsSync='Y' and nAcID=?";
                        query=ACCOUNT_VALUES;
                        Object[] args = params(jsonObject, ACCOUNT_KEYS);
                        db.execSQL(delqry, params(jsonObject, "nAcID"));
                        String insQry="INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe,cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt,nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt,Penalty,EntType) VALUES "+query;
                        db.execSQL(insQry, args);
                    } catch (SQLiteException s) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  "+"INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe,cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt,nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt,Penalty,EntType) VALUES "+query+ " error :"+s.getMessage());
                    }
                    catch (JSONException e) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  "+"INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe,cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt,nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt,Penalty,EntType) VALUES "+query+ " error :"+e.getMessage());
                    }catch (Exception ex){
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  "+"INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe,cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt,nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt,Penalty,EntType) VALUES "+query+ " error :"+ex.getMessage());
                    }

                }
                if(inserted>0){
                    DebugLogger.WriteToFile("SyncFP AM: "+inserted+" record inserted");
                }
            }
            return "";
        }
        @Override
        protected void onPostExecute(String response) {
            SMarray=new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP AM four: started requesting.");
                syncAccountMasterUpdate2();
            }
            else{
                DebugLogger.WriteToFile("SyncTP AM: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }
    /**
     * Applies the rows of syncAccountMasterUpdate1 as balance updates, then starts
     * syncAccountMaster3.
     */
    class insertAmUpdate1 extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... urls) {
            DebugLogger.WriteToFile("SyncFP AM2: Sqlite db DML operation started Account");
            if(SMarray.length()>0){
                String query="";
                int inserted =0;
                for(int r=0; r<SMarray.length(); ++r)
                {
                    inserted=inserted+1;
                    try {
                        JSONObject jsonObject = SMarray.getJSONObject(r);
                        // Rows are matched by nAcID. For an account not stored locally the update
                        // changes nothing but is still counted, since execSQL reports no row
                        // count. lastvrdttm goes to dlastvrupdate, not dlastvrdt, so these updates
                        // do not move the watermarks checkMaxId reads.
                        query = "Update AccountMaster set dlastvrupdate=?,nCurBal=?,Totalcredit=?,Penalty=? where nAcID=?";
                        db.execSQL(query, params(jsonObject, "lastvrdttm", "nCurBal", "Totalcredit", "Penalty", "nAcID"));
                    } catch (SQLiteException s) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  " + query + " error :" + s.getMessage());
                    } catch (JSONException e) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  " + query + " error :" + e.getMessage());
                    } catch (Exception ex) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  " + query + " error :" + ex.getMessage());
                    }
                }
                if(inserted>0){
                    DebugLogger.WriteToFile("SyncFP AMUpdate: "+inserted+" record inserted");
                }
            }
            return "";
        }
        @Override
        protected void onPostExecute(String response) {
            SMarray=new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP AM three: started requesting.");
                syncAccountMaster3();
            }
            else{
                DebugLogger.WriteToFile("SyncTP AM: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }
    /**
     * Applies the same updates as insertAmUpdate1 for the rows of syncAccountMasterUpdate2, then
     * starts the final sendCustomerMaster.
     */
    class insertAmUpdate2 extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... urls) {
            DebugLogger.WriteToFile("SyncFP AM2: Sqlite db DML operation started Account");
            if(SMarray.length()>0){
                String query="";
                int inserted =0;
                for(int r=0; r<SMarray.length(); ++r)
                {
                    inserted=inserted+1;
                    try {
                        JSONObject jsonObject = SMarray.getJSONObject(r);
                        query = "Update AccountMaster set dlastvrupdate=?,nCurBal=?,Totalcredit=?,Penalty=? where nAcID=?";
                        db.execSQL(query, params(jsonObject, "lastvrdttm", "nCurBal", "Totalcredit", "Penalty", "nAcID"));
                    } catch (SQLiteException s) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  " + query + " error :" + s.getMessage());
                    } catch (JSONException e) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  " + query + " error :" + e.getMessage());
                    } catch (Exception ex) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  " + query + " error :" + ex.getMessage());
                    }
                }
                if(inserted>0){
                    DebugLogger.WriteToFile("SyncFP AMUpdate: "+inserted+" record inserted");
                }
            }
            return "";
        }
        @Override
        protected void onPostExecute(String response) {

            SMarray=new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: started requesting.");
                sendCustomerMaster();
            }
            else{
                DebugLogger.WriteToFile("SyncTP SENDTRANS: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }
    /**
     * Replaces customers from syncCustomerMaster row by row, then starts syncAccountMaster1.
     */
    class insertCust extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... urls) {
            DebugLogger.WriteToFile("SyncFP CUST: Sqlite db DML operation started");
            if(SMarray.length()>0){
                String delQry="";
                String query="";
                int inserted =0;
                for(int r=0; r<SMarray.length(); ++r)
                {
                    inserted=inserted+1;
                    try {
                        JSONObject jsonObject = SMarray.getJSONObject(r);
                        delQry = "DELETE FROM CustomerMaster WHERE cFlag='A' AND nCustId=?";
                        // 26 placeholders, the literal 'A' for cFlag, and one more placeholder for
                        // the last column.
                        query=" (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A',?)";
                        // Keys bind by position: cPIN1 fills cPIN, nMaritalStatus fills
                        // cMaritalStatus, and Phone fills the last column of the insert.
                        Object[] args = params(jsonObject, "nCustId", "cFName", "cLName", "cFatherName", "dDob", "nAge", "cGender",
                                "cAddress", "nStateId", "nDistrictId", "nCityId", "cPIN1", "cPhone", "nBranchId", "nMemberShipNo",
                                "nMaritalStatus", "nIdProofId", "cIdProofValue", "nAddProofId", "cAddProofValue", "cNomineeName",
                                "nNomineeRelation", "nNomineeAge", "cNomineeAddress", "cMemberType", "cPan", "Phone");
                        // Only the active copy (cFlag='A') is removed before the insert.
                        db.execSQL(delQry, params(jsonObject, "nCustId"));
                        String insQry="INSERT INTO CustomerMaster(nCustId,cFName,cLName,cFatherName,dDob,nAge,cGender,cAddress,nStateId,nDistrictId,nCityId,cPIN,cPhone,nBranchId,nMemberShipNo,cMaritalStatus,nIdProofId,cIdProofValue,nAddProofId,cAddProofValue,cNomineeName,nNomineeRelation,nNomineeAge,cNomineeAddress,cMemberType,cPan,cFlag,cPhone) VALUES "+query;
                        db.execSQL(insQry, args);
                    } catch (SQLiteException s) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP CUST: Insert errorSQL: for  "+"INSERT INTO CustomerMaster(nCustId,cFName,cLName,cFatherName,dDob,nAge,cGender,cAddress,nStateId,nDistrictId,nCityId,cPIN,cPhone,nBranchId,nMemberShipNo,cMaritalStatus,nIdProofId,cIdProofValue,nAddProofId,cAddProofValue,cNomineeName,nNomineeRelation,nNomineeAge,cNomineeAddress,cMemberType,cPan,cFlag,cPhone) VALUES "+query+ " error :"+s.getMessage());
                    }
                    catch (JSONException e) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP CUST: insert errorJSON: for  "+"INSERT INTO CustomerMaster(nCustId,cFName,cLName,cFatherName,dDob,nAge,cGender,cAddress,nStateId,nDistrictId,nCityId,cPIN,cPhone,nBranchId,nMemberShipNo,cMaritalStatus,nIdProofId,cIdProofValue,nAddProofId,cAddProofValue,cNomineeName,nNomineeRelation,nNomineeAge,cNomineeAddress,cMemberType,cPan,cFlag,cPhone) VALUES "+query+ " error :"+e.getMessage());
                    }catch (Exception ex){
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP CUST: insert error: for  "+"INSERT INTO CustomerMaster(nCustId,cFName,cLName,cFatherName,dDob,nAge,cGender,cAddress,nStateId,nDistrictId,nCityId,cPIN,cPhone,nBranchId,nMemberShipNo,cMaritalStatus,nIdProofId,cIdProofValue,nAddProofId,cAddProofValue,cNomineeName,nNomineeRelation,nNomineeAge,cNomineeAddress,cMemberType,cPan,cFlag,cPhone) VALUES "+query+ " error :"+ex.getMessage());
                    }

                }
                if(inserted>0){
                    DebugLogger.WriteToFile("SyncFP CUST: "+inserted+" record inserted");
                }
            }
            return "";
        }
        @Override
        protected void onPostExecute(String response) {
            SMarray=new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP AM one: started requesting.");
                syncAccountMaster1();
            }
            else{
                DebugLogger.WriteToFile("SyncFP Am: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }
    /**
     * Replaces CodeMaster rows by nSerialNo, then starts sendTransactions.
     */
    class insertCm extends AsyncTask<JSONArray, Void, String> {

        private Exception exception;

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... urls) {
            DebugLogger.WriteToFile("SyncFP CM: Sqlite db DML operation started");
            if(SMarray.length()>0){
                String delQry="";
                String query="";
                int inserted =0;
                for(int r=0; r<SMarray.length(); ++r)
                {
                    inserted=inserted+1;
                    try {
                        JSONObject jsonObject = SMarray.getJSONObject(r);
                        delQry="DELETE FROM  CodeMaster Where nSerialNo  =?";
                        query=" (?,?,?,?,?)";
                        // The server keys nCtgId and nCodeID fill nCtgID and nCodeId by position.
                        Object[] args = params(jsonObject, "nSerialNo", "nCtgId", "nCodeID", "cCodeName", "nParentSerialNo");
                        db.execSQL(delQry, params(jsonObject, "nSerialNo"));
                        String insQry="INSERT INTO CodeMaster(nSerialNo,nCtgID,nCodeId,cCodeName,nParentSerialNo) VALUES "+query;
                        db.execSQL(insQry, args);
                    } catch (SQLiteException s) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP CM: Insert errorSQL: for  "+"INSERT INTO CodeMaster(nSerialNo,nCtgID,nCodeId,cCodeName,nParentSerialNo) VALUES "+query+ " error :"+s.getMessage());
                    }
                    catch (JSONException e) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP CM: insert errorJSON: for  "+"INSERT INTO CodeMaster(nSerialNo,nCtgID,nCodeId,cCodeName,nParentSerialNo) VALUES "+query+ " error :"+e.getMessage());
                    }catch (Exception ex){
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP CM: insert error: for  "+"INSERT INTO CodeMaster(nSerialNo,nCtgID,nCodeId,cCodeName,nParentSerialNo) VALUES "+query+ " error :"+ex.getMessage());
                    }

                }
                if(inserted>0){
                    DebugLogger.WriteToFile("SyncFP CM: "+inserted+" record inserted");
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            SMarray=new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP CUST: started requesting.");
                // Pending transactions are pushed before the customer pull begins.
                sendTransactions();
            }
            else{
                DebugLogger.WriteToFile("SyncFP CUST: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }
    /**
     * Replaces SchemeMaster rows by nSchID from syncSchemeMaster, then starts syncCodeMaster.
     */
    class insertSm extends AsyncTask<JSONArray, Void, String> {

        private Exception exception;

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... urls) {
            DebugLogger.WriteToFile("SyncFP SM: Sqlite db DML operation started");
            if(SMarray.length()>0){
                String query="";
                int inserted =0;
                for(int r=0; r<SMarray.length(); ++r)
                {
                    inserted=inserted+1;
                    try {
                        JSONObject jsonObject = SMarray.getJSONObject(r);
                        query=" (?,?,?,?)";
                        // Because this stage runs first, schemes received now are already stored
                        // when sendTransactions joins on SchemeMaster later in the same chain.
                        Object[] args = params(jsonObject, "nSchID", "nEntType", "cSchCode", "cSchName");
                        db.execSQL("Delete from Schememaster Where nSchID = ?", params(jsonObject, "nSchID"));
                        String insQry="INSERT INTO SchemeMaster(nSchId,nEntType,cSchCode,cSchName) VALUES"+query;
                        db.execSQL(insQry, args);
                    } catch (SQLiteException s) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP SM: insert errorSQL: for  "+"INSERT INTO SchemeMaster(nSchId,nEntType,cSchCode,cSchName) VALUES"+query+ " error :"+s.getMessage());
                    }
                    catch (JSONException e) {
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP SM: insert errorJSON: for  "+"INSERT INTO SchemeMaster(nSchId,nEntType,cSchCode,cSchName) VALUES"+query+ " error :"+e.getMessage());
                    }catch (Exception ex){
                        inserted = inserted - 1;
                        DebugLogger.WriteToFile("SyncFP SM: insert error: for  "+"INSERT INTO SchemeMaster(nSchId,nEntType,cSchCode,cSchName) VALUES"+query+ " error :"+ex.getMessage());
                    }

                }
                if(inserted>0){
                    DebugLogger.WriteToFile("SyncFP SM: "+inserted+" record inserted");
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            SMarray=new JSONArray();
            if(isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP CM: started requesting.");
                syncCodeMaster();
            }
            else{
                DebugLogger.WriteToFile("SyncFP CM: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }
}
