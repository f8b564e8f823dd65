/*
 * Sends one packet to a host over a fresh TCP socket, wrapped and unwrapped by HttpWrapper, and
 * hands the reply to an IncomingInfo sink. The constructor picks one of three paths through run():
 * a provisioning proxy path that retries and then hands the packet to a fallback sender, a
 * single-shot path that falls back to DNS or built-in addresses on error, and a balance path that
 * polls up to three times with backoff. The static activeHosts set and static flags on
 * IncomingInfo, TransportManager and MainActivity are shared with other code, and results are
 * reported through messages 14 and 0 to MainActivity.handler. Call setEncodeMode before run(),
 * because run() reads the mode on every attempt.
 */
package app.dialer.proxy;

import android.os.Message;
import android.util.Log;

import com.app.homecall.ProvisioningRunner;
import com.app.homecall.MainActivity;
import com.app.homecall.provisioning.PacketCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

import lib.base.util.Logger;

/**
 * One instance carries one packet to one host and port. It is meant to run once on its own thread,
 * since run() blocks on connects, reads and sleeps.
 */
public class HostConnector implements Runnable {
    /**
     * packet is the outgoing payload, and encryptPacket can replace it before a fallback send.
     * response starts as a 4096-byte buffer but is replaced by each unwrapped reply.
     */
    byte[] packet, response;
    String host;
    int port, timeoutMs = 0;

    Socket socket;
    IncomingInfo sink;
    ConnType connType;
    ConnectionKind fallbackType;
    /**
     * The set is static, so every instance shares it. PROV_PROXY_EX uses it to refuse a second run
     * for a host already in it, and both run() paths clear it.
     */
    static HashSet<String> activeHosts = new HashSet<>();
    boolean balance = false, provProxy = false;
    InputStream inputStream;
    OutputStream outputStream;
    /**
     * These are wall-clock times for a balance round; their difference becomes waitTime, which
     * shortens the next sleep.
     */
    long startTime, lastTime;
    HttpWrapper wrapper;
    /**
     * provProxy is set only for PROV with one of the listed fallback kinds. Every other type sets
     * balance instead. PROV with any other fallback leaves both false and takes the
     * single-shot branch of run().
     */
    public HostConnector(byte[] packet, String host, int port, ConnType type, ConnectionKind fallback) {
        this.host = host;
        this.port = port;

        // This 10000 ms timeout bounds the connect in both the proxy and single-shot paths, and it
        // bounds every blocking read through setSoTimeout.
        timeoutMs = 10000;
        // The array is cloned, so later changes to the caller's array do not reach what gets sent.
        this.packet = packet.clone();
        response = new byte[4096];
        sink = new IncomingInfo();

        connType = type;
        fallbackType = fallback;
        wrapper = new HttpWrapper();
        if(connType == ConnType.PROV ) {
            if(fallback == ConnectionKind.PROV_PROXY_EX || fallback == ConnectionKind.GOOGLE_DNS_EX ||
                    fallback == ConnectionKind.NEW_DOMAIN_EX || fallback == ConnectionKind.SAVED_DNS_EX || fallback == ConnectionKind.NONE || fallback == ConnectionKind.FREE_LIST){
                 provProxy = true;
            }
        } else balance = true;
    }

    /**
     * Prints len bytes as two-digit hex, starting a new line before every group of 20. For
     * example, {0x01, 0xff, 0x10} with len 3 gives "\n01 ff 10 ". A len beyond buf.length throws
     * inside the try, and the fixed failure text is returned instead.
     */
    public static String hexDump(byte[] buf, int len){
        try {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < len; i++) {
                if(i % 20 == 0) builder.append("\n");
                builder.append(String.format("%02x ",buf[i] & 0xff));
            }
            return builder.toString();
        } catch (Exception e){return "failed to print hexdump";}
    }

    /**
     * The packet is rebuilt from PacketStore.lastPacket, not from this.packet, with its length
     * field read at offset 2. When encryption fails, the packet is kept as it is.
     */
    public void encryptPacket(){
        Logger.log("Error 1");
        byte[] buf = PacketStore.lastPacket;
        byte[] newPacket = Arrays.copyOfRange(buf, 0, buf.length);
        Logger.log("New Packet  " + newPacket[0] + " " + newPacket[1]);
        // The value read at offset 2 is passed to encrypt as the number of bytes to process.
        int totalLen = PacketCodec.readUint16(newPacket, 2);
        byte[] encrypted = PacketCodec.encrypt(newPacket, totalLen);
        // A null result is counted as length 0, so a null array and an empty array both take the
        // early return.
        int outLen = encrypted == null ? 0 : encrypted.length;
        if(outLen <= 0 ) {
            Logger.log("Encryption failed because of insufficient memory");
            return;
        }
        packet = Arrays.copyOfRange(newPacket, 0, outLen);
    }

    /**
     * The default 0 skips the m.a.a.a.a.a step. Only 1 turns on c before wrapping and b after
     * unwrapping, and any other value is only forwarded to the wrapper calls.
     */
    private int encodeMode = 0;
    public void setEncodeMode(int mode){encodeMode = mode;}
    public int getEncodeMode(){return encodeMode;}

    @Override
    public void run() {
        // BALANCE work ignores the stopped flag. Any other type returns at once when it is set,
        // without touching activeHosts or the socket.
        if(connType != ConnType.BALANCE) if(IncomingInfo.stopped) return;

        int count = 1;
        if(provProxy) {

            int retry = MainActivity.prefs.getInt(MainActivity.retryKey, 0);

            count = (retry == 0 ? 1 : retry) * 2;
            if(fallbackType == ConnectionKind.PROV_PROXY_EX){
                // add returns false when the host is already in the set. In that case message 14
                // is sent and no connection is made.
                if(!activeHosts.add(host)){
                    Message.obtain(MainActivity.handler,14).sendToTarget();
                    return;
                }
            }
            Logger.log("[PROV-PROXY]"+"-HTTP :: ["+ host +" : "+ port + "]");

            if (count > 4) count = 4;

            for (int i = 1; i <= count; i++) {
                boolean flag;
                // Odd attempts pass false and even attempts pass true as wrap's last argument, so
                // with 4 attempts the values are false, true, false, true.
                if(i % 2 == 1) flag = false;
                else flag = true;

                try {
                    socket = new Socket();
                    if(fallbackType == ConnectionKind.PROV_PROXY_EX){
                        Logger.log("[TIMER-HTTP] : Provisioning Proxy");
                        // In the provProxy path, only PROV_PROXY_EX gets a connection timer.
                        new Thread(new ConnectionTimer(socket, this, 4)).start();
                    }

                    socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeoutMs);
                    socket.setSoTimeout(timeoutMs);

                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();

                    byte[] outputMsg;
                    if(getEncodeMode() == 1) {
                        m.a.a.a.a.a compressor = new m.a.a.a.a.a();
                        byte[] tmp = compressor.c(packet);
                        Logger.log("Encoded Http Packet Length: " + tmp.length);
                        outputMsg = wrapper.wrap(tmp, tmp.length, getEncodeMode(), flag);
                    } else {
                        outputMsg = wrapper.wrap(packet, packet.length, getEncodeMode(), flag);
                    }

                    Logger.log("length of http wrapper: " + outputMsg.length);

                    outputStream.write(outputMsg, 0, outputMsg.length);
                    outputStream.flush();

                    Logger.log("Http msg sent to server successfull");
                    // This path reads with mode 1. The single-shot path uses mode 0, and the
                    // balance path picks between them by its flags.
                    byte[] rcvMsg = wrapper.readReply(inputStream, 1, getEncodeMode());

                    // For PROV_PROXY_EX an empty or null reply ends run() after message 14. Other
                    // fallback kinds go on to unwrap the reply.
                    if (rcvMsg == null || rcvMsg.length <= 0) {
                        Logger.log("Http msg -> no rcvMsg rcvd");
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                Logger.logError("ng : Socket closing" + Log.getStackTraceString(e));
                            }
                        }
                        if(fallbackType == ConnectionKind.PROV_PROXY_EX){
                            Message.obtain(MainActivity.handler, 14).sendToTarget();
                            return;
                        }
                    }
                    response = wrapper.unwrap(rcvMsg);
                    if(encodeMode == 1) response = new m.a.a.a.a.a().b(response);

                    // processPacket gets true as its third argument here and false in the
                    // single-shot path.
                    if (!IncomingInfo.stopped) {
                        Logger.log("Http once success 2");
                        TransportManager.needsRestart =false;
                        sink.processPacket(response, response.length, true);
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Logger.logError("ng : Socket closing" + Log.getStackTraceString(e));
                        }
                    }
                } catch (Exception e) {
                    // An exception anywhere in the attempt, including a connect or read timeout,
                    // lands here and decides between retrying and falling back.
                    Logger.logError("ng : Provisioning init exception:" + Log.getStackTraceString(e));
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // On the final attempt PROV_PROXY_EX reports message 14. The continue then
                    // ends the loop, because i has reached count.
                    if(i >= count){
                        if(fallbackType == ConnectionKind.PROV_PROXY_EX){
                            Message.obtain(MainActivity.handler, 14).sendToTarget();
                            continue;
                        }
                    }
                    // From attempt 2 on, these kinds pass the packet to their fallback sender and
                    // stop. Example: with count 2 and GOOGLE_DNS_EX, attempt 1 fails and retries,
                    // and when attempt 2 fails sendViaGoogleDns runs. NONE and PROV_PROXY_EX only
                    // retry.
                    if(fallbackType == ConnectionKind.GOOGLE_DNS_EX && i >= 2){
                        DnsResolver2.sendViaGoogleDns(packet, host);
                        break;
                    } else if(fallbackType == ConnectionKind.NEW_DOMAIN_EX && i >= 2){
                        DnsResolver2.sendViaNewDomain(packet, host);
                        break;
                    } else if(fallbackType == ConnectionKind.SAVED_DNS_EX && i >= 2){
                        ProvisioningRunner.sendSavedDnsProbes(packet, host);
                        break;
                    } else if(fallbackType == ConnectionKind.FREE_LIST && i >= 2){
                        ProvisioningRunner.sendFreeListRequest(packet);
                        break;
                    }
                    continue;
                }
                // only a completed attempt releases the host
                try {
                    // The whole set is cleared, not just this host, once an attempt finishes
                    // without an exception.
                    if(!activeHosts.isEmpty()) activeHosts.removeAll(activeHosts);
                }catch (Exception ignored){}
                // Attempts after the first run only when an earlier one threw.
                break;
            }

            if(count == 0 && fallbackType == ConnectionKind.PROV_PROXY_EX){
                Message.obtain(MainActivity.handler,14).sendToTarget();
                return;
            }
        } else {
            Logger.log("Inside dum http");
            // needsRestart is raised only when no task is current. Every delivery in this branch
            // lowers it again.
            if (TransportManager.currentTask == null) TransportManager.needsRestart = true;
            try{
                // Entering this path releases any host that a PROV_PROXY_EX run had left in the
                // set.
                if(!activeHosts.isEmpty()) activeHosts.removeAll(activeHosts);
            }catch (Exception ignored){}
            long waitTime = 0;
            // The single-shot path leaves after its first completed round. The balance path runs
            // three rounds unless a reset of balanceState extends it.
            for (int i = 0; i < 3; i++) {
                try {
                    if (!balance) {
                        socket = new Socket();
                        Logger.log("[TIMER-HTTP] : HardCoded");
                        new Thread(new ConnectionTimer(socket, this, 4)).start();

                        socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeoutMs);
                        socket.setSoTimeout(timeoutMs);

                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                        // keepAlive is cleared on the shared wrapper before wrapping. The balance
                        // path clears it only for its non-proxy request.
                        wrapper.keepAlive = false;
                        byte[] outputMsg;
                        if(encodeMode == 1){
                            m.a.a.a.a.a compressor = new m.a.a.a.a.a();
                            byte[] tmp = compressor.c(packet);
                            Logger.log("Encoded Http Packet Length: " + tmp.length);
                            outputMsg = wrapper.wrap(tmp, tmp.length, getEncodeMode(), true);
                        } else {
                            outputMsg = wrapper.wrap(packet, packet.length, getEncodeMode(), true);
                        }

                        Logger.log("length of http wrapper: " + outputMsg.length);

                        outputStream.write(outputMsg, 0, outputMsg.length);
                        outputStream.flush();

                        Logger.log("Http msg sent to server successfull");

                        // Here the reply is read with mode 0, and the request was wrapped with
                        // true as its last argument.
                        byte[] rcvMsg = wrapper.readReply(inputStream, 0, getEncodeMode());

                        if (rcvMsg == null || rcvMsg.length <= 0) {
                            Logger.log("Http msg -> no rcvMsg rcvd");
                        }
                        response = wrapper.unwrap(rcvMsg);
                        if(encodeMode == 1) response = new m.a.a.a.a.a().b(response);
                        TransportManager.needsRestart = false;
                        if(!IncomingInfo.stopped) {
                            Logger.log("Http once success");
                            // The wrapper's info value has to be copied into the sink before
                            // processPacket runs.
                            if (MainActivity.useIpv6) sink.info = wrapper.info.value;
                            sink.processPacket(response, response.length, false);
                        }
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                Logger.logError("ng : Socket closing" + Log.getStackTraceString(e));
                            }
                        }
                        break;
                    } else {
                        // helloFlag stays 1 for as long as balance rounds run, and the cleanup
                        // after the loop sets it back to 0.
                        TransportManager.helloFlag = 1;
                        // back off 2s, 3s, then 5s, minus the time the previous round took
                        long delay = i == 0 ? 2 : (i == 1 ? 3 : 5);
                        delay *= 1000;
                        // Example: if the previous round took 1200 ms before a 3000 ms step, the
                        // sleep is 1800 ms. If it took 4000 ms, there is no sleep.
                        Thread.sleep(Math.max(0, delay - waitTime));
                        // The cancel flag is checked after the sleep, so a cancel that arrives
                        // while sleeping stops the loop before it connects again.
                        if (IncomingInfo.cancelled) break;
                        Logger.log("[TIMER-HTTP] : Balance");
                        // The previous round's socket is closed. The connect has no timeout of its
                        // own: the timer watches the new socket while it connects, and reads are
                        // bounded by the setSoTimeout below.
                        if (socket != null) socket.close();
                        socket = new Socket();
                        new Thread(new ConnectionTimer(socket, this, 4)).start();
                        socket.connect(new InetSocketAddress(host, port));
                        socket.setSoTimeout(timeoutMs);

                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();

                        // The round's time is measured from after the connect, so time spent
                        // connecting does not count toward waitTime.
                        startTime = System.currentTimeMillis();

                        byte[] outputMsg;
                        // With either flag set, the request keeps the wrapper's current keepAlive,
                        // passes false to wrap and is read with mode 1. Otherwise keepAlive is
                        // cleared, true is passed, the m.a.a.a.a.a step is skipped and the reply
                        // is read with mode 0.
                        if(IncomingInfo.balProxyFlag || IncomingInfo.balSipFlag){
                            if (encodeMode == 1) {
                                m.a.a.a.a.a compressor = new m.a.a.a.a.a();
                                byte[] tmp = compressor.c(packet);
                                Logger.log("Encoded Http Packet Length: " + tmp.length);
                                outputMsg = wrapper.wrap(tmp, tmp.length, getEncodeMode(), false);
                            } else {
                                outputMsg = wrapper.wrap(packet, packet.length, getEncodeMode(), false);
                            }
                        } else {
                            wrapper.keepAlive = false;
                            outputMsg = wrapper.wrap(packet, packet.length, getEncodeMode(), true);
                        }

                        Logger.log("length of http wrapper: " + outputMsg.length);
                        // The whole wrapped request is logged as hex through hexDump.
                        Logger.log("Balance HTTP Packet : " + hexDump(outputMsg, outputMsg.length));

                        outputStream.write(outputMsg, 0, outputMsg.length);
                        outputStream.flush();

                        Logger.log("Http msg sent to server successfull");
                        byte[] rcvMsg;
                        if(IncomingInfo.balProxyFlag || IncomingInfo.balSipFlag) rcvMsg = wrapper.readReply(inputStream, 1, getEncodeMode());
                        else rcvMsg = wrapper.readReply(inputStream, 0, getEncodeMode());

                        if (rcvMsg == null || rcvMsg.length <= 0) {
                            Logger.log("Http msg -> no rcvMsg rcvd");
                        }

                        // Outside direct and plain mode, the unwrapped reply is delivered as it
                        // is. Plain mode applies the encodeMode 1 step. Direct mode also decrypts
                        // with PacketCodec.decrypt before delivering.
                        if(!IncomingInfo.balProxyFlag && !IncomingInfo.balSipFlag){
                            response = wrapper.unwrap(rcvMsg);
                            Logger.log("Outside Balance proxy HTTP." + response.length);
                            sink.processBalanceInformation(response, response.length);
                        } else{
                            response = wrapper.unwrap(rcvMsg);
                            if(encodeMode == 1) response = new m.a.a.a.a.a().b(response);
                            if(IncomingInfo.balSipFlag) {
                                sink.processBalanceInformation(response, response.length);
                            } else{
                                byte[] decrypted = PacketCodec.decrypt(response, response.length);
                                Logger.log("Inside Balance proxy HTTP." + decrypted.length);
                                sink.processBalanceInformation(decrypted, decrypted.length);
                            }
                        }

                        // An exception in a balance round skips the timing below, so the next
                        // sleep is shortened by the last round that completed.
                        Logger.log("Index= " + i);
                        // waitTime holds the duration of this round, measured from just after
                        // connecting, and it shortens the next round's sleep.
                        lastTime = System.currentTimeMillis();
                        waitTime = lastTime - startTime;
                        // A balanceState of 1 restarts the schedule. i becomes 0 and the loop then
                        // increments it to 1, so the next sleep is the full 3 s (waitTime is 0),
                        // not 2 s. The loop keeps running for as long as this state keeps being
                        // set.
                        if(TransportManager.balanceState == 1) {
                            TransportManager.balanceState = 0;
                            i = 0;
                            waitTime = 0;
                        }
                    }
                } catch (Exception e) {
                    // A null message and any message other than a permission error are handled the
                    // same way. The null case has to be tested first, because the contains calls
                    // would throw on null.
                    if (e.getMessage() == null) {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // A balance failure only closes the socket, and the loop goes on to its
                        // next round.
                        if (!balance) {
                            if(!TransportManager.permissionDenied){
                                // encryptPacket rebuilds packet from PacketStore.lastPacket before
                                // the fallback send, so the fallback may carry different bytes
                                // from this.packet.
                                encryptPacket();
                                if(fallbackType == ConnectionKind.DNS_EX){
                                    new TransportManager().sendViaDns(packet);
                                    // DNS_EX goes through sendViaDns. HARD_CODED_EX picks the file
                                    // address or the built-in address by fromFile, and every other
                                    // kind stops with no fallback.
                                    break;
                                } else if(fallbackType == ConnectionKind.HARD_CODED_EX){
                                    if(TransportManager.fromFile) new TransportManager().sendViaFileAddress(packet);
                                    else new TransportManager().sendViaHardCoded(packet);
                                }
                                break;
                            }
                        }
                    } else if (e.getMessage().contains("Permission denied") || e.getMessage().contains("EACCES")) {
                        // permissionDenied is static and stays set. In later single-shot failures
                        // it skips encryptPacket and the fallback, so the loop just retries up to
                        // its three rounds.
                        TransportManager.permissionDenied = true;
                        TransportManager.errorMessage = "Permission Denied. Please check your permission settings";
                        // Message 0 goes to the handler right after errorMessage is set, and the
                        // loop stops for both the single-shot and balance paths.
                        Message.obtain(MainActivity.handler, 0).sendToTarget();
                        break;
                    } else {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if (!balance) {
                            if(!TransportManager.permissionDenied){
                                encryptPacket();
                                if(fallbackType == ConnectionKind.DNS_EX){
                                    new TransportManager().sendViaDns(packet);
                                    break;
                                } else if(fallbackType == ConnectionKind.HARD_CODED_EX){
                                    if(TransportManager.fromFile) new TransportManager().sendViaFileAddress(packet);
                                    else new TransportManager().sendViaHardCoded(packet);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // Balance cleanup runs however the loop ended. It clears helloFlag and any pending
            // balanceState reset, and it closes the last round's socket, which was left open after
            // the round.
            if(balance) {
                TransportManager.helloFlag = 0;
                if(TransportManager.balanceState == 1) TransportManager.balanceState = 0;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}
