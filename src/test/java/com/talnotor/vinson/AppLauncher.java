/*
 * Starts the app once under Robolectric on a landscape 960x540 dp screen and waits for its first
 * screen. A link given as the link system property can open it, and one tap can go to the view
 * named by the click property. It then prints the visible texts and writes a PNG of the window,
 * with native graphics mode giving the picture real pixels. App data is restored from
 * target/app-data before the run and copied back after it, so successive runs continue from the
 * same state.
 */
package com.talnotor.vinson;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.talnotor.vinson.ui.activities.VinsonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import nl.sbs.sbs6.utopia.R;

/**
 * The start command (see README): runs the app against the backend stand-in until its first
 * screen is up, prints the visible texts and saves a picture. Not a test: its name keeps it out of
 * `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The reset comes first, then the saved data is laid over the fresh application's data
        // directory.
        AppRun.freshInstall();
        File saved = new File("target/app-data");
        File dataDir = RuntimeEnvironment.getApplication().getDataDir();
        copy(saved.toPath(), dataDir.toPath());

        String link = System.getProperty("link");
        // An unset or empty link launches with no view intent.
        Intent intent = link == null || link.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        VinsonActivity activity = AppRun.launch(intent).get();
        // Either the welcome button of a first start or a source handed to the video view counts
        // as the first screen.
        AppRun.waitFor("the first screen", () -> activity.findViewById(R.id.init_welcome_next) != null
                || shadowOf(AppRun.video(activity)).getVideoURIString() != null);
        String click = System.getProperty("click");
        if (click != null && !click.isEmpty()) {
            // The click value is a resource id name in the app's package, looked up at run time.
            activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName())).performClick();
            AppRun.runFor(3000);
        }
        if (shadowOf(AppRun.video(activity)).getVideoURIString() != null) {
            AppRun.prepareVideo(activity);
            System.out.println("Playing: " + shadowOf(AppRun.video(activity)).getVideoURIString());
        }
        AppRun.runFor(1500);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        for (String text : AppRun.screenTexts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");

        // Writes the data back so the next run starts from it.
        copy(dataDir.toPath(), saved.toPath());
    }

    private static void copy(Path from, Path to) throws IOException {
        // Nothing is copied when the source directory does not exist yet, as on the first run.
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The walk yields the source root first; its relative path is empty, so the target
                // root is created before any file under it.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
