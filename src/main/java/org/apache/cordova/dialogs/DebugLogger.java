package org.apache.cordova.dialogs;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's debug log: each message is appended as one line to a file in the temporary folder,
 * which Android points at the app's cache directory.
 */
public class DebugLogger {

    /**
     * Resolved once at class load, so changing java.io.tmpdir later does not move the file.
     */
    public static final File LOG_FILE = new File(System.getProperty("java.io.tmpdir"), "IndianAgent.log");

    public static synchronized void WriteToFile(String message) {
        // Append mode plus synchronized keeps each message on its own whole line. A failed write
        // is only logged and never thrown.
        try (FileWriter writer = new FileWriter(LOG_FILE, true)) {
            writer.write(message + "\n");
        } catch (IOException e) {
            Log.e("DebugLogger", "Cannot write " + LOG_FILE, e);
        }
    }
}
