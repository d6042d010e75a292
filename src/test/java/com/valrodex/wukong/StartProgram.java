package com.valrodex.wukong;

import android.app.Activity;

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
            AppRun.run(3000); // lets the home data and news arrive from the local server
            System.out.println("screen " + n + ": " + screen.getClass().getName()
                    + " -> " + AppRun.screenshot(screen, n + "-" + screen.getClass().getSimpleName()));
            if (!(screen instanceof GuideActivity)) {
                break;
            }
            screen = AppRun.startMainFrom(screen);
            n++;
        }
        localserver.LocalServer.stop();
    }
}
