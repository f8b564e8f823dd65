package com.app.homecall;

import util.logging.Logger;

/**
 * Makes sure the SIP engine exists and the calling thread is registered with it.
 */
class SipEngineHelper {

    static synchronized void initialize() {
        try {
            if (SipService.instance == null)
                SipService.instance = new SipService(MainActivity.appContext);
            if (!SipService.endpoint.libIsThreadRegistered())
                SipService.endpoint.libRegisterThread(Thread.currentThread().getName());
        } catch (Exception e) {
            Logger.root.logError(e);
        }
    }
}
