// Stand-in for the OneAPM/BlueWare APM agent's entry class: it only keeps the application context.
package com.blueware.agent.android;

import android.content.Context;

public class BlueWare {

    private static Context applicationContext;

    private BlueWare() {
    }

    /** The token names the agent's account; nothing is reported here, so it is not kept. */
    public static BlueWare withApplicationToken(String token) {
        return new BlueWare();
    }

    public void start(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
