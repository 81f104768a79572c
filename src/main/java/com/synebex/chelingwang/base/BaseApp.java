/*
 * Application subclass that stores itself as a static singleton in onCreate and starts the app's
 * libraries (BlueWare, Fresco, JPush, RongIM and the chat helpers). It also offers small helpers:
 * the device id, the version name, the region-list province test, a VIN syntax check and an
 * installed-package check. getInstance returns null until onCreate has run.
 */
package com.synebex.chelingwang.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.blueware.agent.android.BlueWare;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.synebex.chelingwang.rong.DemoContext;
import com.synebex.chelingwang.rong.RongCloudEvent;

import java.util.Arrays;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import io.rong.imkit.RongIM;

public class BaseApp extends Application {

    private static BaseApp instance;

    /** Provinces whose "cities" in the region list are plain names, not {city, districts} objects. */
    private static final List<String> DIFFERENT_PROVINCES = Arrays.asList("北京", "天津", "上海", "重庆", "香港", "澳门", "台湾");

    public static BaseApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the library inits, so getInstance is non-null from this point on.
        instance = this;
        BlueWare.withApplicationToken(getPackageName()).start(this);
        Fresco.initialize(this);
        JPushInterface.init(this);
        RongIM.init(this);
        RongCloudEvent.init(this);
        DemoContext.init(this);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives an empty string instead of an exception.
            return "";
        }
    }

    public boolean isDifferentProvince(String province) {
        return DIFFERENT_PROVINCES.contains(province);
    }

    /** A VIN is 17 letters and digits, without I, O and Q. */
    public static boolean vinCheck(String vin) {
        // Upper-cases first, so lower-case letters are accepted. A 16-character string fails, any
        // I, O or Q fails, and null returns false without reaching matches.
        return vin != null && vin.toUpperCase().matches("[A-HJ-NPR-Z0-9]{17}");
    }

    public static boolean isWeixinAvilible(Context context) {
        // Walks every installed package and stops at the first exact match on the name
        // com.tencent.mm, so the cost grows with the number of installed apps.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.packageName.equals("com.tencent.mm")) {
                return true;
            }
        }
        return false;
    }
}
