/*
 * Checks how startup and playback failures surface as alert dialogs. nextDialog waits for a
 * showing dialog other than the one passed in, and retryAfter taps the previous dialog's positive
 * button and expects the connection-failed retry dialog to follow. Tests change the backend's JSON
 * between taps, so each retry meets the data as it stands at that moment. videoStarts counts
 * Tealium log lines for video starts, which tells each seek to live apart.
 */
package com.talnotor.vinson.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.managers.VideoPlayer;
import com.talnotor.vinson.ui.activities.VinsonActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import backend.BackendServer;
import nl.sbs.sbs6.utopia.R;

public class ErrorHandlingTest extends AppTestBase {

    private static AlertDialog nextDialog(AlertDialog previous) {
        // The check against previous is needed because the latest dialog stays reported after it
        // is dismissed. Without it, the old retry dialog would end the wait at once.
        AppRun.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Taps retry on the previous dialog, if any, and returns the retry dialog that follows. */
    private static AlertDialog retryAfter(AlertDialog previous) {
        // A null previous marks the first failure, which appears without any tap.
        if (previous != null) {
            previous.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        AlertDialog dialog = nextDialog(previous);
        assertEquals("The connection failed.", message(dialog));
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    private static int videoStarts() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tealium")) {
            // Each log line that names the videostart event adds one to the count.
            count += item.msg.contains("name=mediaapp.videostart") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void eachFailedStartOffersRetryAndRetryStartsOver() {
        // With the backend stopped, the first startup request fails and the first retry dialog
        // appears.
        BackendServer.stop();
        VinsonActivity activity = AppRun.launch();
        AlertDialog dialog = retryAfter(null);

        // the backend is back, but a colour it serves is not one
        BackendServer.start(AppRun.PORT);
        JsonObject values = BackendServer.data().getAsJsonObject("configvalues");
        JsonObject colors = values.getAsJsonObject("android_colors");
        // The served colour is kept so a later step can restore it. Each retry then meets exactly
        // one fault.
        String titleBar = colors.get("title_bar").getAsString();
        colors.addProperty("title_bar", "reddish");
        dialog = retryAfter(dialog);

        // colours fine, but no settings
        colors.addProperty("title_bar", titleBar);
        // The removed elements are returned and held, so both settings blocks can be put back
        // unchanged before the final retry.
        JsonElement general = values.remove("general_misc");
        JsonElement android = values.remove("android_misc");
        dialog = retryAfter(dialog);

        values.add("general_misc", general);
        values.add("android_misc", android);
        // This retry meets valid data. No new dialog follows, so assertSame finds the last retry
        // dialog still reported as the latest.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("the welcome screen", () -> activity.findViewById(R.id.init_welcome_next) != null);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aLanguageImageThatFailsToDownloadOffersRetryAndRetryStarts() {
        // Only the welcome_logo entry gets an address the backend does not serve, so the download
        // failure comes from that one image.
        for (JsonElement value : BackendServer.data().getAsJsonArray("languagevalues")) {
            if (value.getAsJsonObject().get("Key").getAsString().equals("welcome_logo")) {
                value.getAsJsonObject().addProperty("UrlValue", "http://{host}/missing/welcome_logo.png");
            }
        }
        VinsonActivity activity = AppRun.launch();
        // One tap of retry is enough for the welcome screen to appear, while the logo address
        // still points at the missing path.
        retryAfter(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("the welcome screen", () -> activity.findViewById(R.id.init_welcome_next) != null);
    }

    @Test
    public void aRequiredUpdateShowsItsDialogThatOpensTheUpdateAddress() {
        JsonObject config = BackendServer.data().getAsJsonObject("config");
        // Raising the required version in the served config makes the app show its update dialog
        // instead of continuing startup.
        config.addProperty("reqappversion_version", "3104");
        VinsonActivity activity = AppRun.launch();
        AlertDialog dialog = nextDialog(null);

        // The dialog's title, message and button text are each expected to come from the matching
        // reqappversion keys in the config.
        assertEquals(config.get("reqappversion_title").getAsString(), shadowOf(dialog).getTitle().toString());
        assertEquals(config.get("reqappversion_desc").getAsString(), message(dialog));
        assertEquals(config.get("reqappversion_urldesc").getAsString(), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, so the view intent is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:" + AppRun.PORT + "/pages/update", opened.getDataString());
        // No welcome screen appears, so the update dialog stops startup.
        assertNull(activity.findViewById(R.id.init_welcome_next));
    }

    @Test
    public void aRefusedTokenShowsTheMessageTheServerGave() {
        // The deep link asks for a clip whose token request the backend refuses, and the refusal's
        // message is expected in the dialog word for word.
        VinsonActivity activity = AppRun.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.scheme) + "://openVod?streamKey=clip_drama_ep1"))).get();
        AppRun.passWelcome(activity);

        assertEquals("This is only available with a premium subscription.", message(nextDialog(null)));
        // No address is set on the video view, so the refused clip never starts.
        assertNull(shadowOf(AppRun.video(activity)).getVideoURIString());
    }

    @Test
    public void playbackErrorsSeekToLiveFiveTimesThenReport() throws Exception {
        // VideoPlayer is a singleton and may keep counts from an earlier test, so both private
        // fields are reset by reflection. errorCount gets a boxed int and lastErrorTime a boxed
        // long, because each value must match its field's type.
        for (String name : new String[]{"errorCount", "lastErrorTime"}) {
            Field field = VideoPlayer.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(VideoPlayer.getInstance(), name.equals("errorCount") ? (Object) 0 : (Object) 0L);
        }
        VinsonActivity activity = AppRun.startToPlayer();
        // The first channel start gives a baseline count of 1 before any errors are injected.
        AppRun.waitFor("the channel started", () -> videoStarts() == 1);
        MediaPlayer.OnErrorListener errors = shadowOf(AppRun.video(activity)).getOnErrorListener();

        for (int i = 1; i <= 5; i++) {
            // The expected count is i + 1 because the first start is already counted; for example,
            // after the third error, 4 starts are expected.
            final int started = i + 1;
            errors.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            AppRun.waitFor("retry " + i, () -> videoStarts() == started);
            // Each retry reloads live_one with a starttimestamp parameter, so every one of the
            // five is a seek on the same live stream.
            assertTrue(shadowOf(AppRun.video(activity)).getVideoURIString().contains("live_one.m3u8"));
            assertTrue(shadowOf(AppRun.video(activity)).getVideoURIString().contains("&starttimestamp="));
        }
        // None of the five retries shows a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The sixth error brings no further retry and instead shows the playback failure dialog.
        errors.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Playback failed.", message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));
        // Six starts: the first one and five retries. The sixth error adds none.
        assertEquals(6, videoStarts());
    }
}
