/*
 * Base activity that tints the status bar and forwards lifecycle events to monitoring hooks.
 * initSystemBar makes the status bar translucent on Android 4.4 and later, then has
 * SystemBarTintManager paint the given colour resource behind it. onStart and onStop report to
 * ApplicationStateMonitor, and onPause and onResume report to AnalysisModule, each after the
 * framework's own handling has run.
 */
package com.synebex.chelingwang.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.blueware.agent.android.api.v2.TraceFieldInterface;
import com.blueware.agent.android.instrumentation.Instrumented;
import com.oneapm.agent.android.core.background.ApplicationStateMonitor;
import com.oneapm.agent.android.module.analysis.AnalysisModule;
import com.synebex.chelingwang.comm.SystemBarTintManager;

@Instrumented
public class BaseActivity extends Activity implements TraceFieldInterface {

    public static void initSystemBar(Activity activity, int res) {
        //  如果系统版本大于等于 4.4， 则初始化系统状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The translucent flag exists only from KITKAT, so older versions skip it and go
            // straight to the tint setup.
            setTranslucentStatus(activity, true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(res);

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        // Read-modify-write: only the status-bar bit changes, and setAttributes hands the
        // attributes back so the window applies them. For example, on=false clears
        // FLAG_TRANSLUCENT_STATUS and keeps every other flag as it was.
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalysisModule.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalysisModule.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
