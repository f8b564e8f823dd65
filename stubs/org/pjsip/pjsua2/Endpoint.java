// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): the library singleton (lifecycle, threads,
// transports, sound devices and log output), all in memory.
package org.pjsip.pjsua2;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class Endpoint {
    private static volatile Endpoint last;

    private final Set<Thread> registeredThreads =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Thread, Boolean>()));
    private final AudDevManager audDevManager = new AudDevManager();
    private volatile EpConfig config;
    private boolean created;
    private boolean initialized;
    private boolean started;
    private int transportCount;

    /**
     * Each new Endpoint replaces the one that instance() returns, whereas pjsua2 refuses to
     * construct a second Endpoint while one already exists.
     */
    public Endpoint() {
        last = this;
    }

    public static Endpoint instance() {
        return last;
    }

    public synchronized void libCreate() throws Exception {
        if (created) {
            throw new Exception("Library already created");
        }
        created = true;
        registeredThreads.add(Thread.currentThread());
    }

    public synchronized void libInit(EpConfig epConfig) throws Exception {
        if (!created || initialized) {
            throw new Exception("libInit needs libCreate first, and only once");
        }
        config = epConfig;
        initialized = true;
    }

    public synchronized int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        if (!initialized) {
            throw new Exception("Library not initialized");
        }
        if (cfg.port < 0 || cfg.port > 65535) {
            throw new Exception("Invalid port " + cfg.port);
        }
        return transportCount++;
    }

    public synchronized void libStart() throws Exception {
        if (!initialized) {
            throw new Exception("Library not initialized");
        }
        started = true;
    }

    public void libRegisterThread(String name) throws Exception {
        if (!created) {
            throw new Exception("Library not created");
        }
        registeredThreads.add(Thread.currentThread());
    }

    public boolean libIsThreadRegistered() {
        return registeredThreads.contains(Thread.currentThread());
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    /**
     * Every line reaches the writer whatever its level, because the level set on LogConfig is
     * never read here, whereas pjsua2 drops lines above the configured log level.
     */
    public void utilLogWrite(int level, String sender, String msg) {
        EpConfig cfg = config;
        LogWriter writer = cfg == null ? null : cfg.getLogConfig().getWriter();
        if (writer != null) {
            String line = (sender == null || sender.length() == 0) ? msg : sender + " " + msg;
            writer.write(new LogEntry(level, line));
        }
    }

    public synchronized void libDestroy() throws Exception {
        created = false;
        initialized = false;
        started = false;
        config = null;
        registeredThreads.clear();
    }

    /** Writes a stack log line through the last created endpoint, if there is one. */
    static void log(String sender, String msg) {
        Endpoint ep = last;
        if (ep != null) {
            ep.utilLogWrite(3, sender, msg);
        }
    }
}
