/*
 * When run, plays a ringback pattern on the voice-call stream at maximum volume while
 * MainActivity.ringbackActive is true and SettingsTunnel.playRBT() returns 1. Each loop plays two
 * 500 ms tones, the second starting 500 ms after the first, then waits 1500 ms, so one cycle lasts
 * 2 seconds. Any other playRBT value, or an interrupt, ends the loop.
 */
package com.app.homecall;

import android.media.AudioManager;
import android.media.ToneGenerator;

import org.pjsip.pjsua2.SettingsTunnel;

import lib.base.util.Logger;

class RingbackTonePlayer implements Runnable {
    ToneGenerator tonePlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);


    @Override
    public void run() {


        try {
            while (MainActivity.ringbackActive) {
                int playRBT = SettingsTunnel.playRBT();
                // The value is checked again before each cycle, so a change stops playback within
                // one cycle.
                Logger.log("Value is " + playRBT);
                if (playRBT == 1) {


                    tonePlayer.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                    Thread.sleep(500);
                    tonePlayer.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                    Thread.sleep(1500);


                } else {
                    break;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }
}
