package com.mitaza.mbloads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches SplashActivity in Robolectric against the stub server, then
 * does the steps of -Dsteps, one per ';': "click ID", "type ID TEXT", "row LIST_ID N" (taps row N),
 * "select SPINNER_ID N", "ok" (the alert's OK), "back". After each it
 * prints what the screen shows and writes target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver().launch();
        show(app, 0, "launch");
        String[] steps = System.getProperty("steps", "").split(";");
        for (int i = 0; i < steps.length; i++) {
            String[] step = steps[i].trim().split(" ", 3);
            if (step[0].isEmpty()) {
                continue;
            }
            switch (step[0]) {
                case "click": app.click(id(app, step[1])); break;
                case "type": app.type(id(app, step[1]), step.length > 2 ? step[2] : ""); break;
                case "row": app.row(id(app, step[1]), Integer.parseInt(step[2])); break;
                case "select": app.select(id(app, step[1]), Integer.parseInt(step[2])); break;
                case "ok": app.ok(); break;
                case "back": app.back(); break;
                default: throw new IllegalArgumentException("unknown step " + steps[i]);
            }
            show(app, i + 1, steps[i].trim());
        }
    }

    private static int id(AppDriver app, String name) {
        return app.activity.getResources().getIdentifier(name, "id", app.activity.getPackageName());
    }

    private static void show(AppDriver app, int n, String step) throws Exception {
        System.out.println("\n## " + n + ": " + step + "\n" + app.screen());
        app.picture("target/screen-" + n + ".png");
    }
}
