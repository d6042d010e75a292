/*
 * Checks which screen the app opens with: a fresh install shows the guide, and once main has been
 * reached from the guide, the next start goes straight to the main screen.
 */
package com.valrodex.wukong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
    }

    @Test
    public void firstStartShowsGuideAndSecondStartShowsMain() throws Exception {
        Activity first = AppRun.start();
        assertEquals(GuideActivity.class, first.getClass());
        AppRun.startMainFrom(first);

        Activity second = AppRun.start();
        assertEquals(MainActivity.class, second.getClass());
    }
}
