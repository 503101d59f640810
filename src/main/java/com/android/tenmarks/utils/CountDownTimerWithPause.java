/*
 * Counts down on the main looper, calling onTick once per interval and onFinish at zero, and can
 * be paused and resumed. create must follow the constructor, because it loads the starting time. A
 * positive mPauseTimeRemaining doubles as the paused flag. resume turns that value into an
 * absolute stop time on elapsedRealtime and posts the first message, and the handler then
 * reschedules itself until no time is left.
 */
package com.android.tenmarks.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * A CountDownTimer that can be paused and resumed. create() arms it; unless runAtStart, it
 * starts paused and resume() starts it.
 */
public abstract class CountDownTimerWithPause {

    private static final int MSG = 1;

    private final long mTotalCountdown;
    private final long mCountdownInterval;
    private final boolean mRunAtStart;
    private long mStopTimeInFuture;
    /**
     * A value above zero means paused; while the timer runs, this stays 0.
     */
    private long mPauseTimeRemaining;

    public CountDownTimerWithPause(long millisOnTimer, long countDownInterval, boolean runAtStart) {
        mTotalCountdown = millisOnTimer;
        mCountdownInterval = countDownInterval;
        mRunAtStart = runAtStart;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final void cancel() {
        mHandler.removeMessages(MSG);
    }

    public final synchronized CountDownTimerWithPause create() {
        // A total of zero or less finishes at once and leaves the timer unpaused, so a following
        // resume does nothing.
        if (mTotalCountdown <= 0) {
            onFinish();
        } else {
            mPauseTimeRemaining = mTotalCountdown;
        }
        if (mRunAtStart) {
            resume();
        }
        return this;
    }

    public void pause() {
        if (!isPaused()) {
            // This is read while the field is still 0, so timeLeft computes the value from the
            // stop time before cancel drops the pending message.
            mPauseTimeRemaining = timeLeft();
            cancel();
        }
    }

    public void resume() {
        if (isPaused()) {
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mPauseTimeRemaining;
            // A resume keeps the tick cadence: the first tick comes when the interval that the
            // pause cut short ends, so no tick repeats; only a fresh start ticks at once.
            long passed = mTotalCountdown - mPauseTimeRemaining;
            mPauseTimeRemaining = 0;
            // For example, with an interval of 1000 and a total of 10000, a timer paused with 6500
            // left has passed 3500, so its first message comes after 1000 - 500 = 500 ms.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG),
                    passed == 0 ? 0 : mCountdownInterval - passed % mCountdownInterval);
        }
    }

    public boolean isPaused() {
        return mPauseTimeRemaining > 0;
    }

    public long timeLeft() {
        if (isPaused()) {
            return mPauseTimeRemaining;
        }
        // The value is clamped at 0, so a message handled late never sees negative time.
        return Math.max(0, mStopTimeInFuture - SystemClock.elapsedRealtime());
    }

    public long totalCountdown() {
        return mTotalCountdown;
    }

    public long timePassed() {
        return mTotalCountdown - timeLeft();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            synchronized (CountDownTimerWithPause.this) {
                long millisLeft = timeLeft();
                if (millisLeft <= 0) {
                    cancel();
                    onFinish();
                } else if (millisLeft < mCountdownInterval) {
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long tickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);
                    // The time onTick took is subtracted. For example, with an interval of 1000,
                    // an onTick of 300 ms gives a delay of 700, and an onTick of 2300 ms gives
                    // -1300, which the loop raises by whole intervals to 700.
                    long delay = tickStart + mCountdownInterval - SystemClock.elapsedRealtime();
                    while (delay < 0) {
                        delay += mCountdownInterval;
                    }
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
