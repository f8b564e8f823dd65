/*
 * Routes log records into the shared LogQueue.queue, and also mirrors error, fatal and warning
 * records to Android's log. Debug and verbose records that carry a throwable queue its stack trace
 * array instead of the message; all other records queue the message. Every handler uses the same
 * pattern: put, and on interrupt print, drop the record and restore the thread's interrupt flag.
 */
package com.app.homecall;

import android.util.Log;

import app.dialer.proxy.LogQueue;

import util.logging.LogRecord;
import util.logging.Logger;

public class QueueLogHandler extends Logger implements LogQueue {


    @Override
    protected void handleDebug(LogRecord record) {
        if (record.throwable != null) {
            try {
                // put may wait; if the thread is interrupted, the record is dropped, the trace is
                // printed and the interrupt is kept for the caller.
                LogQueue.queue.put(record.throwable.getStackTrace());
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        } else {
            try {
                // Without a throwable, the message text is queued.
                LogQueue.queue.put(record.message);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected void handleError(LogRecord record) {
        // Logcat output happens before the put, so logcat still gets the record if the put is
        // interrupted.
        Log.e(record.tag, record.message);
        try {
            LogQueue.queue.put(record.message);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void handleFatal(LogRecord record) {
        Log.e(record.tag, record.message);
        try {
            LogQueue.queue.put(record.message);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void handleVerbose(LogRecord record) {
        if (record.throwable != null) {
            try {
                // As in debug, the queue receives a StackTraceElement array here, not a String, so
                // its consumer sees mixed element types.
                LogQueue.queue.put(record.throwable.getStackTrace());
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        } else {
            try {
                LogQueue.queue.put(record.message);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected void handleInfo(LogRecord record) {
        try {
            // Info records go only to the queue, not to logcat.
            LogQueue.queue.put(record.message);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void handleWarning(LogRecord record) {
        // Warnings are mirrored to logcat at warning level.
        Log.w(record.tag, record.message);
        try {
            LogQueue.queue.put(record.message);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
