/*
 * Runnable that forwards its mode and response body to SplashLoginActivity.dispatchPairTask; it
 * both schedules pairing polls and delivers their results.
 */
package com.welsalia.code;

class PairTask implements Runnable {
    private final SplashLoginActivity activity;
    private final int mode;
    private final String body;

    PairTask(SplashLoginActivity activity, int mode, String body) {
        this.activity = activity;
        this.mode = mode;
        this.body = body;
    }

    @Override
    public void run() {
        activity.dispatchPairTask(mode, body);
    }
}
