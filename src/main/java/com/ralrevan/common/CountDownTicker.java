/*
 * Forwards the tick and finish callbacks of an Android CountDownTimer to the subclass's onTicking
 * and onFinishing. Each instance keeps at most one timer: start replaces any earlier timer, and
 * stop cancels it and drops the reference.
 */
package com.ralrevan.common;

import android.os.CountDownTimer;

public abstract class CountDownTicker {

    private CountDownTimer countDownTimer;

    protected abstract void onTicking(long millsLeft);

    protected abstract void onFinishing();


    public synchronized void start(long millisInFuture, long countDownInterval) {
        // Cancelling first means a restart never leaves the old timer firing callbacks alongside
        // the new one.
        stop();
        countDownTimer =  new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millsLeft) {
                CountDownTicker.this.onTicking(millsLeft);
            }
            @Override
            public void onFinish() {
                CountDownTicker.this.onFinishing();
            }
        };
        countDownTimer.start();
    }

    public synchronized void stop() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
