package app.dialer.proxy;

import java.io.IOException;
import java.net.Socket;

import lib.base.util.Logger;

/**
 * Closes the socket if it is still not connected after the given number of seconds.
 */
public class ConnectionTimer implements Runnable {
    Socket socket;
    Runnable owner;
    int seconds;

    public ConnectionTimer(Socket socket, Runnable owner, int seconds) {
        this.socket = socket;
        this.owner = owner;
        this.seconds = seconds;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(seconds * 1000L);
            if (socket != null && !socket.isConnected() && !socket.isClosed()) {
                Logger.log("[TIMER] closing unconnected socket of " + owner.getClass().getSimpleName());
                socket.close();
            }
        } catch (InterruptedException | IOException e) {
            Logger.logError(e);
        }
    }
}
