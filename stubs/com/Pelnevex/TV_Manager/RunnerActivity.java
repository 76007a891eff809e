/*
 * Stand-in for the GameMaker runner's activity (the engine host, not rebuilt here). It only gives
 * the extensions what they read: the current activity and the handler of the UI thread.
 */
package com.Pelnevex.TV_Manager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class RunnerActivity extends Activity {

    public static RunnerActivity CurrentActivity;
    public static Handler ViewHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentActivity = this;
        ViewHandler = new Handler(Looper.getMainLooper());
    }
}
