package util.logging;

/**
 * One log line as handed to a Logger's handlers.
 */
public class LogRecord {
    public final String tag;
    public final String message;
    public final Throwable throwable;

    public LogRecord(String tag, String message, Throwable throwable) {
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }
}
