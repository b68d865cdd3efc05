/*
 * Logging facade whose public level methods send each message to Crashlytics twice: once as a
 * string value keyed by the tag and once as a log line. A throwable, where given, is also reported
 * as an exception. A separate private path appends formatted lines to a file on external storage
 * and rotates it into five numbered backups once it passes 5 MiB. The file stream, line buffer and
 * date formatter are static state shared by these synchronized methods.
 */
package uk.co.beldanor.lib.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * All logging goes via this module.
 * For now everything is redirected to Crashlytic's Log.
 */
public class AmberLog {

    private final static String SEPARATOR = File.separator;

    /**
     * The level letter written at the start of each file line, printed through its enum name.
     */
    enum LogType {V, D, I, W, E}

    /**
     * Bracketed day-month-year and 24-hour time followed by a tab; it is only used inside
     * writeToFile, which is synchronized.
     */
    private static DateFormat dtf = new SimpleDateFormat("[dd-MM-yyyy HH:mm]\t");

    /**
     * Live log file in the external storage root; logRotate renames it to the _1 backup.
     */
    private static File mFileLog = new File(Environment.getExternalStorageDirectory() + SEPARATOR + "dmp_logcat.log");
    /**
     * Opened lazily in append mode by writeToFile and closed by logRotate.
     */
    private static FileOutputStream fos;
    /**
     * Reused to build one line per call and cleared only after a successful write, so text left by
     * a failed write is prepended to the next line.
     */
    private static StringBuilder mSb = new StringBuilder();

    /**
     * Shifts each backup up one slot and drops _5, then closes the stream and moves the live file
     * to _1. Order matters: each rename targets a slot that was just emptied, e.g. _4 moves to _5
     * only after the old _5 is deleted.
     */
    private synchronized static void logRotate() throws IOException {

        File nFile5 = new File(Environment.getExternalStorageDirectory() + SEPARATOR + "dmp_logcat_5.log");
        File nFile4 = new File(Environment.getExternalStorageDirectory() + SEPARATOR + "dmp_logcat_4.log");
        File nFile3 = new File(Environment.getExternalStorageDirectory() + SEPARATOR + "dmp_logcat_3.log");
        File nFile2 = new File(Environment.getExternalStorageDirectory() + SEPARATOR + "dmp_logcat_2.log");
        File nFile1 = new File(Environment.getExternalStorageDirectory() + SEPARATOR + "dmp_logcat_1.log");


        if (nFile5.exists())
            nFile5.delete();


        if (nFile4.exists()) {
            nFile4.renameTo(nFile5);
        }

        if (nFile3.exists()) {
            nFile3.renameTo(nFile4);
        }

        if (nFile2.exists()) {
            nFile2.renameTo(nFile3);
        }

        if (nFile1.exists()) {
            nFile1.renameTo(nFile2);
        }

        if (nFile1.exists()) {
            nFile1.renameTo(nFile2);
        }

        // The stream is closed before the live file is renamed; nulling it makes the next
        // writeToFile open a new file at mFileLog's path.
        if (fos != null) {
            fos.close();
            fos = null;
        }

        if (mFileLog.exists()) {
            mFileLog.renameTo(nFile1);
        }
    }

    /**
     * Appends one line built from the level letter, the timestamp, then tab-separated module,
     * message and exception, with one stack frame per indented line. Null parts are skipped.
     */
    private synchronized static void writeToFile(LogType logType, String callingModule, String msg, Throwable exception) {
        try {
            // 5 * 1024 * 1024 = 5,242,880 bytes; length() is 0 for a missing file, so a fresh
            // start never rotates.
            if (mFileLog.length() > 5 * 1024 * 1024)
                logRotate();

            if (fos == null) {
                fos = new FileOutputStream(mFileLog, true);
            }

            // The letter and the timestamp's bracket are joined with no separator, e.g. "D[". The
            // timestamp ends in a tab and each later part adds another.
            mSb.append(logType.toString());

            long time = System.currentTimeMillis();
            mSb.append(dtf.format(new Date(time)));

            if (callingModule != null) {
                mSb.append('\t').append(callingModule);
            }

            if (msg != null) {
                mSb.append('\t').append(msg);
            }

            if (exception != null) {
                mSb.append("\t").append(exception.toString()).append(':');

                for (StackTraceElement el : exception.getStackTrace()) {
                    mSb.append("\n\t").append(el.toString());
                }
            }

            mSb.append('\n');
            fos.write(mSb.toString().getBytes());
            fos.flush();

            mSb.setLength(0);

        } catch (IOException e) {
            // Write failures go to Crashlytics instead of propagating, so callers never see an
            // IOException.
            CrashlyticsWrapper.log(e);
        }
    }

    /**
     * Each level method stores the message as the Crashlytics value for the key named by tag,
     * which a later message with the same tag overwrites. It also logs the message as a line at
     * the matching android.util.Log priority.
     */
    public static void v(String tag, String message) {
        CrashlyticsWrapper.setString(tag, message);
        CrashlyticsWrapper.log(Log.VERBOSE, tag, message);
    }

    /**
     * The throwable goes through CrashlyticsWrapper.log, which reports it and also logs its class
     * name and message at error priority.
     */
    public static void v(String tag, String message, Throwable throwable) {
        CrashlyticsWrapper.setString(tag, message);
        CrashlyticsWrapper.log(Log.VERBOSE, tag, message);
        CrashlyticsWrapper.log(throwable);
    }

    public static void d(String tag, String message) {
        CrashlyticsWrapper.setString(tag, message);
        CrashlyticsWrapper.log(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        CrashlyticsWrapper.setString(tag, message);
        CrashlyticsWrapper.log(Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        CrashlyticsWrapper.setString(tag, message);
        CrashlyticsWrapper.log(Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        CrashlyticsWrapper.setString(tag, message);
        CrashlyticsWrapper.log(Log.ERROR, tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        CrashlyticsWrapper.setString(tag, message);
        CrashlyticsWrapper.log(Log.ERROR, tag, message);
        CrashlyticsWrapper.log(e);
    }

}
