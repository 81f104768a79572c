// Stand-in for the APM agent's analytics hooks: they record nothing.
package com.oneapm.agent.android.module.analysis;

public class AnalysisModule {

    public static void onPause() {
    }

    public static void onResume() {
    }
}
