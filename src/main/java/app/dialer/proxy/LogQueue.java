package app.dialer.proxy;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue that log handlers fill with messages (a String, or a StackTraceElement[]).
 */
public interface LogQueue {
    BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
}
