package util.logging;

import android.util.Log;

/**
 * The app's instance logger. Each level builds a LogRecord and hands it to its handler; the
 * handlers here write to the Android log, and subclasses such as QueueLogHandler route them
 * elsewhere. The start replaces root.
 */
public class Logger {
    static final String TAG = "homecall";
    public static Logger root = new Logger();

    public void log(String message) {
        handleInfo(new LogRecord(TAG, message, null));
    }

    public void logError(Object message) {
        handleError(new LogRecord(TAG, String.valueOf(message), null));
    }

    public void debug(String message) {
        handleDebug(new LogRecord(TAG, message, null));
    }

    public void debug(String tag, String message) {
        handleDebug(new LogRecord(tag, message, null));
    }

    public void info(String tag, String message) {
        handleInfo(new LogRecord(tag, message, null));
    }

    protected void handleDebug(LogRecord record) {
        Log.d(record.tag, record.message, record.throwable);
    }

    protected void handleError(LogRecord record) {
        Log.e(record.tag, record.message, record.throwable);
    }

    protected void handleFatal(LogRecord record) {
        Log.wtf(record.tag, record.message, record.throwable);
    }

    protected void handleVerbose(LogRecord record) {
        Log.v(record.tag, record.message, record.throwable);
    }

    protected void handleInfo(LogRecord record) {
        Log.i(record.tag, record.message, record.throwable);
    }

    protected void handleWarning(LogRecord record) {
        Log.w(record.tag, record.message, record.throwable);
    }
}
