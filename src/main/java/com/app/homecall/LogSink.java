package com.app.homecall;

/**
 * Single-method target for plain text log lines.
 */
public interface LogSink {
    void log(String message);
}
