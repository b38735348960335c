/*
 * Application subclass whose lifecycle callbacks do nothing at startup or shutdown.
 */
package jp.torranex.s.mtvplayer;

import android.app.Application;

/**
 * Applicationクラス.
 */
public class MFPlayer extends Application {

    @Override
    public void onCreate() {
    }

    @Override
    public void onTerminate() {
    }
}
