package com.valrodex.wukong;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program (mvn test -Dtest=StartProgram): the local server, then LauncherActivity as
 * the launcher intent does, following each screen it reaches and writing a PNG of it to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        AppRun.fresh();
        Activity screen = AppRun.start();
        int n = 1;
        while (screen != null) {
            System.out.println("screen " + n + ": " + screen.getClass().getName()
                    + " -> " + AppRun.screenshot(screen, n + "-" + screen.getClass().getSimpleName()));
            if (!(screen instanceof GuideActivity)) {
                break;
            }
            ViewPager pager = screen.findViewById(R.id.vp_guide);
            pager.setCurrentItem(GuideActivity.IMAGES.length - 1, false);
            AppRun.run(300);
            AppRun.screenshot(screen, n + "-" + "GuideActivity-last");
            clickEnter(pager);
            screen = AppRun.follow(screen, 5000);
            n++;
        }
        localserver.LocalServer.stop();
    }

    private static void clickEnter(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View enter = pager.getChildAt(i).findViewById(R.id.iv_guide_inter);
            if (enter != null && enter.getVisibility() == android.view.View.VISIBLE) {
                enter.performClick();
                return;
            }
        }
    }
}
