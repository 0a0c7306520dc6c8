/*
 * Sets up process-wide state when the app starts: leak watching, Bugly crash reporting, static
 * handles to the config and database, and Logger output. It also keeps a list of activities to
 * finish on exit, heartbeat timestamps, and a flag used to pick the target of a notification shown
 * on memory trim. A static two-minute Timer runs a task that advances a shared progress counter
 * once a second and, each time it reaches 119, rebuilds phone_card in the config from phone_token
 * and time_dif. startPhoneTimer and stopPhoneTimer control it, and the task reads config, so
 * onCreate must have run first.
 */
package com.galvatro.android53kf.log;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.marswin89.marsdaemon.DaemonConfigurations;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.tencent.bugly.Bugly;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Notification53Manager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class CrashApplication extends MultiDexApplication {
    /**
     * Shared seconds counter for the phone-card task; doWork, getProgress, setProgress and
     * stopPhoneTimer all change it.
     */
    public static int progress=0;
    private RefWatcher mRefWatcher;

    /** 持有Activity引用，用于最后的退出程序的时候用 */
    public List<Activity> activityList = new ArrayList<Activity>();

    /** 存放一次性的变量，记录心跳和心跳超时等等 */
    private long heartTime, accHeartTime;
    private static CrashApplication application = new CrashApplication();
    /**
     * These statics stay null until initData runs in onCreate.
     */
    public static ConfigManger config;
    public static SqlDbMethod dbMethod;
    public static Context appContext;

    // 标记当前是否在主页面，在通知栏点击的时候会使用
    public static boolean isAtMainPage = false;

    public static CrashApplication getApplicationInstance(){
        if (application == null){
            application = new CrashApplication();
        }
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LeakCanary.install returns the RefWatcher kept for this process.
        mRefWatcher = LeakCanary.install(this);
        initBugly();
        initData();
        initLogger();
    }

    /**
     * 初始化Bugly
     */
    private void initBugly() {
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }


    /**
     * 初始化数据
     */
    private void initData() {
        /** 除数据库下的数据以外，每次启动程序需要初始化的一些数据在这里 */

        // 置零
        heartTime = 0;
        accHeartTime = 0;
        // appContext is set before the config and database objects are built from it, and all
        // three are then reachable statically.
        appContext = getApplicationContext();
        // 获取配置类的实体并绑定到类变量中
        config = ConfigManger.getInstance(appContext);
        dbMethod = SqlDbMethod.getInstance(appContext);
    }



    /**
     * 输出应用的生命周期，这个可能会输出非常多的日志
     */
    private void initLifeCycleLog() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Each callback logs under a tag that includes the activity's class name.
                android.util.Log.d("myapp++" + activity.getClass().getName(), "onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                android.util.Log.d("myapp++" + activity.getClass().getName(), "onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                android.util.Log.d("myapp++" + activity.getClass().getName(), "onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                android.util.Log.d("myapp++" + activity.getClass().getName(), "onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                android.util.Log.d("myapp++" + activity.getClass().getName(), "onActivityStopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                android.util.Log.d("myapp++" + activity.getClass().getName(), "onActivitySaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                android.util.Log.d("myapp++" + activity.getClass().getName(), "onActivityDestroyed");
            }
        });
    }


    /**
     * 初始化Logger
     */
    private void initLogger() {
        Logger.init().logLevel(LogLevel.FULL);
    }

    /**
     * 把所有的Activity都放入到一个List中管理 ，用于退出的时候调用
     */
    public void setActivity(Activity activity) {
        activityList.add(activity);
    }

    public void clearAllActivity() {
        // finish is called on each activity in the order they were added; the entries stay in the
        // list afterwards.
        Iterator<Activity> it = activityList.iterator();
        while (it.hasNext()) {
            Activity a = it.next();
            a.finish();
        }
    }

    /**
     *  两分钟计时器
     */
    public static Timer timer;

    /**
     * volatile because the running task reads it on the Timer thread while start and stop calls
     * change it on other threads; a task whose reference no longer matches stops its loop.
     */
    public static volatile TimerTask timerTask;

    /**
     *  isOpen为true时，开启两分钟跑一次的计时器
     */
    public static void startPhoneTimer(Boolean isOpen){
        // Passing false does nothing, leaving any running timer in place.
        if (isOpen) {
            // A new Timer is made on each call; the one before is stopped first.
            stopPhoneTimer();
            timer = new Timer();
            timerTask = new MyTimerTask();
            // No initial delay and a period of 120000 ms, that is 1000 * 60 * 2.
            timer.scheduleAtFixedRate(timerTask, 0, 1000 * 60 * 2);
        }
    }

    static class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // A Timer runs its tasks on one thread, so later scheduled runs wait while this loop
            // continues. The loop resets progress at 119; it ends when stopPhoneTimer or a new start
            // replaces this task, or if other code sets progress to 120 or more.
            while (timerTask == this) {
                if (progress < 120) {
                    // doWork already increments progress and returns it, so this assignment adds
                    // one per pass, not two.
                    progress = doWork();
                    android.util.Log.i("PhoneToken", "" + progress);
                    // With one-second sleeps progress reaches 119 after about 119 s. phone_card is then
                    // rebuilt from phone_token and time_dif, and the count restarts from 0.
                    if (progress == 119) {
                        progress = 0;
                        // 读取静态phoneToken
                        String phone_token = config.getString("phone_token");
                        // 生成动态phoneCard
                        String phoneCard = Filestool.getPhoneCard(phone_token, config.getLong("time_dif"));
                        // The new card replaces the stored phone_card value on each cycle.
                        config.setString("phone_card", phoneCard);

                        android.util.Log.i("PhoneCard", "crash" + phoneCard);
                    }
                    try {
                        // An interrupt is only logged, after which the loop goes on.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Reached when progress is 120 or more, which ends this run.
                    break;
                }
            }
        }

    }

    /**
     * Unlike a plain getter, each call also moves the shared counter forward by one.
     */
    public int getProgress() {
        progress++;
        return progress;
    }

    public void setProgress(int pro) {
        progress = pro;
    }

    public static int doWork(){
        progress++;
        return progress;
    }


    public static void stopPhoneTimer(){
        // Does nothing unless both a timer and a task exist, so a second stop call is a no-op.
        if (timer != null && timerTask != null) {
            // Timer.cancel does not interrupt a running task; the loop stops at its next check
            // once timerTask is null, up to about a second later.
            timer.cancel();
            timerTask.cancel();
            timerTask = null;
            // progress is reset so the next start counts from 0.
            progress = 0;
        }
    }



    public long getHeartTime() {
        return heartTime;
    }

    public void setHeartTime(long heartTime) {
        this.heartTime = heartTime;
    }

    public long getAccHeartTime() {
        return accHeartTime;
    }

    public void setAccHeartTime(long accHeartTime) {
        this.accHeartTime = accHeartTime;
    }

    /**
     * 内存紧张时，若设置了在通知栏显示，则为当前应用的页面显示通知
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Boolean showAtNotify = ConfigManger.getInstance(this).getBool("Is_Show_At_Notifity");

        // A notification is posted only when Is_Show_At_Notifity is set in the config.
        if (showAtNotify) {
            ActivityManager activityManager =
                    (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Index 1 is the second most recent task. Since Android 5.0 the list holds only this
            // app's own task, so the last one returned is taken.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(2);
            ComponentName topActivity = tasks.get(tasks.size() - 1).topActivity;
            // The notification is posted only when the chosen task's top activity belongs to this
            // package.
            if ("com.galvatro.android53kf".equals(topActivity.getPackageName())) {
                Intent intent = new Intent();
                // isAtMainPage sends the tap to Main53kf and is cleared once used; otherwise the
                // tap returns to the activity that was on top.
                if (isAtMainPage) {
                    intent.setClass(this, Main53kf.class);
                    isAtMainPage = false;
                } else {
                    intent.setComponent(topActivity);
                }
                Notification53Manager.getInstance(this).showNotification(intent, "53掌上客服", "53掌上客服", "", 10086);
            }
        }
    }

    /**
     * 获取当前Config类
     */
    public ConfigManger getConfig() {
        return config;
    }

    /**
     * All three daemon callbacks have empty bodies.
     */
    class MyDaemonListener implements DaemonConfigurations.DaemonListener{


        @Override
        public void onPersistentStart(Context context) {

        }

        @Override
        public void onDaemonAssistantStart(Context context) {

        }

        @Override
        public void onWatchDaemonDaed() {

        }
    }


}
