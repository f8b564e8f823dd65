package com.app.homecall;

/**
 * Takes the number of a tapped call log or contacts row, to call it.
 */
public interface LogSink {
    void onCallRequest(String number);
}
