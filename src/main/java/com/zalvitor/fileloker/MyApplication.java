/*
 * Application class that keeps its application context in a static field during onCreate, so
 * getContext returns null until then, and initializes the blankj Utils helper.
 */
package com.zalvitor.fileloker;

import android.app.Application;
import android.content.Context;

import com.blankj.utilcode.util.Utils;

public class MyApplication extends Application {

    private static Context context;

    public final static String PACKAGE_NAME = "com.zalvitor.fileloker";

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        Utils.init(this);
    }

    public static Context getContext() {
        return context;
    }
}
