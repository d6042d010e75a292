package com.valrodex.wukong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.download.utils.DownloadDao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import localserver.LocalServer;

/** Test helper: runs the program as its launcher does and follows the screens it starts. */
public final class AppRun {

    private AppRun() {
    }

    /** Main screens of earlier tests: their 60 s home-data timers would refresh this test's Controller. */
    private static final List<Activity> MAINS = new ArrayList<>();

    /** Starts the local server and gives the Controller singleton a fresh state for this test. */
    public static void fresh() throws Exception {
        for (Activity main : MAINS) {
            Timer timer = ReflectionHelpers.getField(main, "mRefreshIntervalTimer");
            if (timer != null) timer.cancel();
        }
        MAINS.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) {
                if (a instanceof MainActivity) MAINS.add(a);
            }
            public void onActivityStarted(Activity a) {
            }
            public void onActivityResumed(Activity a) {
            }
            public void onActivityPaused(Activity a) {
            }
            public void onActivityStopped(Activity a) {
            }
            public void onActivitySaveInstanceState(Activity a, Bundle state) {
            }
            public void onActivityDestroyed(Activity a) {
            }
        });
        LocalServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Constructor<Controller> c = Controller.class.getDeclaredConstructor();
        c.setAccessible(true);
        Controller clean = c.newInstance();
        for (Field f : Controller.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(Controller.getInstance(), f.get(clean));
            }
        }
        // download.db's helper is static in the app (one process); each test is a new install
        Field helper = DownloadDao.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("com.valrodex.wukong", LauncherActivity.class.getName());
        return intent;
    }

    /** A context of another app installed beside this one: it holds none of this app's permissions. */
    public static Context otherApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(other);
        return app.createPackageContext(other.packageName, 0);
    }

    /** Lets the main looper and background threads run for about the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Waits until the activity starts another one, then creates and shows that one. */
    public static Activity follow(Activity from, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) {
                return null;
            }
            run(100);
        }
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, next).setup().get();
        run(300);
        return a;
    }

    /** Launches the program as the launcher does and follows it to its first real screen. */
    public static Activity start() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launcherIntent()).setup().get();
        return follow(launcher, 20000);
    }

    /** Starts the program and enters from the guide's last page, as on a first run; returns MainActivity. */
    public static MainActivity startMain() throws Exception {
        return startMainFrom(start());
    }

    /** Enters from the guide's last page, as the user does; returns the MainActivity it opens. */
    public static MainActivity startMainFrom(Activity guide) throws Exception {
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        pager.setCurrentItem(GuideActivity.IMAGES.length - 1, false);
        run(200);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View enter = pager.getChildAt(i).findViewById(R.id.iv_guide_inter);
            if (enter != null && enter.getVisibility() == View.VISIBLE) {
                enter.performClick();
            }
        }
        return (MainActivity) follow(guide, 5000);
    }

    /** Draws the activity's window into a PNG file under target/. */
    public static File screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
