/*
 * Runs each listed screen once under Robolectric with native graphics, one parameterized run per
 * name. screens() supplies the names, and run() loads the class by name from this package and
 * starts it through Screens.start. It then prints the title and every bound row, draws the screen
 * to a PNG and tears the activity down. A name with no class fails only its own run.
 */
package net.mivorio.dev594165.app865689;

import android.app.Activity;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The run command (README "Run"), not a test surefire picks up by itself:
 * {@code mvn -B test -Dtest=RunScreens -Dsurefire.failIfNoSpecifiedTests=false}.
 * Starts the stand-in server, then each screen from its launcher intent with the device's part
 * ({@link Device}), waits until its list shows, prints its rows and draws it to
 * target/screens/&lt;screen&gt;.png (in the folder -Dbuild.dir names, if given). Screens are
 * loaded by name, so one that is not in the build is reported and the others still run.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunScreens {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio440421"}, {"Audio440426"}, {"Audio440429"}, {"Audio456169"}});
    }

    private final String screen;

    public RunScreens(String screen) {
        this.screen = screen;
    }

    @Test
    public void run() throws Exception {
        final Class<? extends Activity> cls;
        try {
            // The screen is looked up in this class's own package, so "Audio440421" becomes
            // net.mivorio.dev594165.app865689.Audio440421; asSubclass throws ClassCastException if
            // that class is no Activity.
            cls = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an assertion failure, so the parameterized runner reports
            // only this screen and goes on with the others.
            throw new AssertionError(screen + " is not in the build");
        }
        final ActivityController<? extends Activity> controller = Screens.start(cls);
        final Activity activity = controller.get();
        final StringBuilder out = new StringBuilder(screen + ": " + activity.getTitle());
        for (String row : Screens.rows(activity)) {
            out.append("\n  ").append(row);
        }
        // The file goes under build.dir, which defaults to target, e.g.
        // target/screens/Audio440421.png.
        final File png = Screens.drawPng(activity,
                new File(System.getProperty("build.dir", "target"), "screens/" + screen + ".png"));
        System.out.println(out.append("\n  -> ").append(png.getPath()));
        // The activity is paused, stopped and destroyed only after its rows are read and it is
        // drawn, then Device.run() follows as after every action.
        controller.pause().stop().destroy();
        Device.run();
    }
}
