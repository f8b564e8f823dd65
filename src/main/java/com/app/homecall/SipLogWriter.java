/*
 * Receives each pjsua2 log line, copies it to the root logger, and acts when the line contains
 * certain marker phrases. A call-limit line posts message 17 to MainActivity.handler. A signal
 * line stops the current transport task, recreates the tunnel and registers again. A missed-call
 * line records the user name as missed. An audio update clears audioReady when the call is not
 * incoming.
 */
package com.app.homecall;

import android.os.Message;
import android.util.Log;

import app.dialer.proxy.IncomingInfo;
import app.dialer.proxy.TransportManager;

import util.logging.Logger;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.SettingsTunnel;

class SipLogWriter extends LogWriter {

    @Override
    public void write(LogEntry entry) {
        try {
            Logger.root.log(entry.getMsg());
            if (entry.getMsg().contains("STATUS_CALL_LIMIT_REACHED")) {
                // callEnded is reset before posting, so repeated limit lines post only one message
                // until it is set again.
                if (CallActivity.callEnded) {
                    CallActivity.callEnded = false;
                    Message.obtain(MainActivity.handler, 17).sendToTarget();
                }
            }
            if (entry.getMsg().contains("Signal not created")) {
                Logger.root.log(" RECREATE ");
                // Does nothing when there is no current task.
                if (TransportManager.currentTask != null) {
                    TransportManager.currentTask.stop(TransportManager.currentTask);
                    SettingsTunnel.createSignalTunnelAgain();
                    MainActivity.registerSipAccount();
                }
            }
            if (entry.getMsg().contains("Adding Missed Call Number")) {
                Logger.root.log("Call is busy ");
                String username = SettingsTunnel.getUserName();
                Logger.root.log("Call is busyyyyyyyyy " + username);
                CallActivity.logMissedCall(username);
            }
            if (entry.getMsg().contains("Audio channel update")) {
                if (!IncomingInfo.isIncomingCall) {
                    MainActivity.audioReady = false;
                }

            }
        } catch (Exception e) {
            // Any exception from these steps is logged here and not passed back into the library.
            Logger.root.logError("exception in Log" + Log.getStackTraceString(e));
        }
    }
}
