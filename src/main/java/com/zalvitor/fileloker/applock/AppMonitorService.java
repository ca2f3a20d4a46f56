/*
 * Runs a background loop that checks which app is in front. On Android versions below 5.1 it reads
 * the top task from getRunningTasks; on later versions it reads MOVE_TO_FOREGROUND usage events
 * from the last minute and takes the last one collected. When a protected package is found, the
 * window's show() is posted to the main looper. Each ProtectAppInfo's havePostDialog flag keeps
 * the window from being posted again for the same entry until a non-protected app comes forward
 * and clears every flag. Each onStart joins the old polling thread before reloading the list and
 * starting a new one, so only one thread reads mUnderProtectedApp at a time.
 */
package com.zalvitor.fileloker.applock;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.StringUtils;
import com.zalvitor.fileloker.MyApplication;
import com.zalvitor.fileloker.R;
import com.zalvitor.fileloker.Util;
import com.zalvitor.fileloker.basefloat.FullScreenTouchAbleFloatWindow;
import com.zalvitor.fileloker.db.UserInfoManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 前台服务，每200毫秒检测一次前台应用，
 * 如果受保护的应用进入前台，则弹出全屏验证窗口
 * <p>
 * 在锁屏后停止检测，在亮屏后重新启动服务
 */
public class AppMonitorService extends Service {
    /**
     * Wraps one stored pair. havePostDialog becomes true when the window is posted for it, and is
     * cleared when a non-protected app comes forward or, on the older path, when the task's
     * numRunning is 0.
     */
    class ProtectAppInfo {
        public AppInfo info;
        public boolean havePostDialog = false;
    }

    /**
     * Asks getRunningTasks for one task only, the one on top.
     */
    private static final int MAX_RUNNING_NUM = 1;
    private UserInfoManager mUserInfoManager;
    /**
     * Rebuilt by init on each onStart while no polling thread runs, then read and updated only by
     * the new polling thread.
     */
    private ArrayList<ProtectAppInfo> mUnderProtectedApp = new ArrayList<ProtectAppInfo>();
    private static final String TAG = "AppMonitorService";
    private ActivityManager mActivityManager;
    private UsageStatsManager usageStatsManager;
    /**
     * Set by screen-off, onDestroy and onStart. A polling loop exits on its next pass after it
     * becomes true.
     */
    private volatile boolean mStop = false;
    private static final String NOTIFICATION_CHANNEL_ID = "AppMonitorService";
    public static final int MANAGER_NOTIFICATION_ID = 0x1001;
    private FullScreenTouchAbleFloatWindow fullScreenTouchAbleFloatWindow;
    boolean mPostDialog = false;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                // Clearing the flag does not revive a loop that has already exited; the
                // startService below is what gets a new thread through onStart.
                mStop = false;

                if (Util.canStartService(context)) {
                    Intent in = new Intent(context, AppMonitorService.class);
                    // This service is already running, so the call lands in onStart, which
                    // replaces the polling thread.
                    startService(in);
                }

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // The loop sees this on its next pass, at most about 200 ms later, and its thread
                // ends.
                mStop = true;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only ever started.
        return null;
    }


    private void initIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
    }


    /**
     * Clears mStop and rebuilds the list with every flag false. If a protected app is still in
     * front after a restart, its flag is false again, so the window is posted again.
     */
    private void init() {
        mStop = false;
        mUserInfoManager = UserInfoManager.getUserInfoManager(getApplicationContext());
        mUnderProtectedApp.clear();
        final ArrayList<AppInfo> list = mUserInfoManager.getAppInfoList();
        for (int i = 0; i < list.size(); ++i) {
            ProtectAppInfo pai = new ProtectAppInfo();
            pai.info = list.get(i);
            pai.havePostDialog = false;
            mUnderProtectedApp.add(pai);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("haoran", "onCreate()");
        initIntentFilter();
        // Both system managers are fetched once here and used later from the polling thread.
        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        // The window is built with the application context, so it does not depend on any activity.
        fullScreenTouchAbleFloatWindow = new FullScreenTouchAbleFloatWindow(getApplicationContext());
        // Enters the foreground state from onCreate, before the first onStart.
        addForegroundNotification();
    }


    /**
     * 显示常驻通知
     */
    private void addForegroundNotification() {
        createNotificationChannel();

        // 创建用于展开通知栏时通知所显示文本内容
        String notifyBigText = getResources().getString(R.string.app_name);
        // 创建用于通知栏中通知所显示文本内容
        String notifyContentText = getResources().getString(R.string.app_name_tag);

        //创建一个Builder对象
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                NOTIFICATION_CHANNEL_ID)
                // 设置小图标 ，必须设置否则无法显示出通知
                .setSmallIcon(R.drawable.ic_launcher)
                // 设置大图标
                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                // 设置通知标题
                .setContentTitle(notifyBigText)
                //设置通知内容
                .setContentText(notifyContentText)
                //设置时间
                .setWhen(System.currentTimeMillis())
                //设置通知的重要程度为默认
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // 获取跳转的 intent.
        Intent startAppIntent = getStartAppIntent(getApplicationContext());
        // 注册 pendingIntent
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, startAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);

        // 点击后不会自动关闭通知
        Notification notification = builder.setAutoCancel(false).build();
        startForeground(MANAGER_NOTIFICATION_ID, notification);
    }

    /**
     * Returns the launch intent for this app's own package, or null when the PackageManager has
     * none.
     */
    private Intent getStartAppIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(AppUtils.getAppPackageName());
        if (intent != null) {
            // 如果 App 已经打开，则只会回到之前的页面，若 App 未启动，则会重新启动
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        return intent;
    }


    /**
     * 创建一个 NotificationChannels。 只在Android O 以上才需要创建
     * 如果不创建，无法正常显示通知
     */
    private void createNotificationChannel() {
        // 只在Android O（26） 以上才需要建立NotificationChannel， 但是为了向下兼容 才用该判断使用 NotificationChannel。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = "Name";
            String channelDescription = "Description";
            // Default importance for the persistent notification channel.
            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    channelName, channelImportance);
            notificationChannel.setDescription(channelDescription);
            //是否显示角标
            notificationChannel.setShowBadge(false);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.e("haoran", "onDestroy()");
        // The receiver is unregistered before mStop is set; the polling thread then exits on its
        // next pass.
        unregisterReceiver(mReceiver);
        mStop = true;
    }


    /**
     * The default onStartCommand calls this, so every startService call lands here. Each call
     * ends the running polling thread, then reloads the list and starts a new one.
     */
    @Override
    public void onStart(final Intent intent, final int startId) {
        super.onStart(intent, startId);
        Log.e("haoran", "onStart()");
        // mStop makes the old loop exit, and interrupt wakes it early from its 200 ms sleep. That
        // sleep catches the interrupt and goes round again, then breaks on mStop. join blocks the
        // caller until the thread has ended.
        if (mPollThread != null) {
            mStop = true;
            mPollThread.interrupt();
            try {
                mPollThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Runs only after the old thread has ended, so the list is not cleared while that thread
        // is still iterating it; init also clears mStop so the new loop runs.
        init();

        mPollThread = new Thread(new Runnable() {

            @Override
            public void run() {

                while (true) {

                    if (mStop) {
                        break;
                    }

                    // Older path: inspects the single top task returned by getRunningTasks.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // 获取运行的进程或者服务
                        List<ActivityManager.RunningTaskInfo> runningTaskInfo = mActivityManager.getRunningTasks(MAX_RUNNING_NUM);

                        for (ActivityManager.RunningTaskInfo info : runningTaskInfo) {
                            AppInfo appInfo = new AppInfo();
                            appInfo.mPackageName = info.baseActivity.getPackageName();
                            appInfo.mClassName = info.baseActivity.getClassName();

                            boolean isInProtectedList = false;
                            Iterator<ProtectAppInfo> iterator = mUnderProtectedApp.iterator();

                            while (iterator.hasNext()) {
                                ProtectAppInfo pai = iterator.next();

                                // Compares the package only, although the fragment stores a class
                                // name as well.
                                boolean sameAppInfo = pai.info.mPackageName.equals(appInfo.mPackageName);
                                boolean isSelfApp = appInfo.mPackageName.equals(MyApplication.PACKAGE_NAME);
                                // This app's own package counts as protected here, so its being on
                                // top never resets the flags.
                                isInProtectedList = (isInProtectedList || sameAppInfo || isSelfApp);

                                int numRunning = info.numRunning;
                                // A matching task with no running activities clears that entry's
                                // flag, so the window can be posted again next time.
                                if (sameAppInfo && numRunning == 0) {
                                    pai.havePostDialog = false;
                                }
                                if (sameAppInfo && numRunning != 0 && (pai.havePostDialog == false)) {
                                    pai.havePostDialog = true;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            fullScreenTouchAbleFloatWindow.show();
                                        }
                                    });
                                }

                            }

                            // The top task is neither protected nor this app, so every flag is
                            // cleared. For example, with protected app P: P comes forward and the
                            // window is posted; the home screen comes forward and all flags clear;
                            // P comes forward again and the window is posted again.
                            if (isInProtectedList == false) {
                                Iterator<ProtectAppInfo> localItor = mUnderProtectedApp.iterator();
                                while (localItor.hasNext()) {
                                    ProtectAppInfo pai = localItor.next();
                                    pai.havePostDialog = false;
                                }
                            }
                        }

                        runningTaskInfo.clear();


                    } else {
                        long ts = System.currentTimeMillis();
                        if(usageStatsManager == null){
                            continue;
                        }
                        // Reads events from the last 60 seconds.
                        UsageEvents usageEvents = usageStatsManager.queryEvents(ts-60*1000, ts);
                        if(usageEvents == null){
                            continue;
                        }
                        // One Event object is reused and overwritten by each getNextEvent call.
                        UsageEvents.Event event = new UsageEvents.Event();
                        // foreGroundList is a field shared across passes, so it is cleared to hold
                        // only this query's events.
                        foreGroundList.clear();
                        while (usageEvents.hasNextEvent()){
                            usageEvents.getNextEvent(event);
                            if(event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND){
                                String pn = event.getPackageName();
                                // Events with an empty package name are skipped.
                                if(!StringUtils.isEmpty(pn))
                                foreGroundList.add(pn);
                            }
                        }
                        if (foreGroundList.size() != 0){

                            // The last MOVE_TO_FOREGROUND collected from the 60-second window is
                            // taken as the app now in front.
                            String packageName = foreGroundList.get(foreGroundList.size()-1);
                            // While this app itself is in front, nothing changes and every flag
                            // keeps its value.
                            if(!MyApplication.PACKAGE_NAME.equals(packageName)){

                                boolean isOutOfProtectedList = true;
                                Iterator<ProtectAppInfo> iterator = mUnderProtectedApp.iterator();  //返回包含此列表中的元素上的迭代器Iterator接口的迭代器。

                                while (iterator.hasNext()) {
                                    ProtectAppInfo pai = iterator.next();

                                    // Again a match on package only; every stored pair with this
                                    // package is marked and can post.
                                    if (pai.info.mPackageName.equals(packageName)) {

                                        isOutOfProtectedList = false;

                                        if (pai.havePostDialog == false) {

                                            pai.havePostDialog = true;

                                            // show() runs on the main thread through the
                                            // main-looper handler, because this loop runs on a
                                            // background thread.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    fullScreenTouchAbleFloatWindow.show();
                                                }
                                            });
                                        }
                                    }
                                }


                                // Same reset as the older path: any other app in front clears all
                                // flags.
                                if (isOutOfProtectedList == true) {
                                    Iterator<ProtectAppInfo> localItor = mUnderProtectedApp.iterator();

                                    while (localItor.hasNext()) {
                                        ProtectAppInfo pai = localItor.next();
                                        pai.havePostDialog = false;
                                    }
                                }
                            }
                        }
                    }

                    try {
                        // Sets the 200 ms pace between passes. An interrupt from onStart is caught
                        // below, then the loop re-checks mStop at the top and exits.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mPollThread.start();

    }

    /**
     * Bound to the main looper, so tasks posted from the polling thread run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Touched only by the polling thread and rebuilt on each usage-events pass.
     */
    private ArrayList<String> foreGroundList = new ArrayList<>();
    /**
     * The current polling thread; it is null until the first onStart, and later ones join it
     * before replacing it.
     */
    private Thread mPollThread;
}
