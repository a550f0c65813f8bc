/*
 * Drives the app under Robolectric for the tests. freshInstall resets the local backend, the app's
 * static singletons and the bus registrations. launch builds VinsonActivity through its lifecycle,
 * and waitFor and runFor turn the main looper while real time passes. settle closes the current
 * activity and waits for work still running on background executors and Volley queues, so each
 * test begins where the last one fully stopped. The other helpers act as the user or host would
 * and read texts back from the view tree.
 */
package com.talnotor.vinson;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.gigya.socialize.android.GSAPI;
import com.google.gson.JsonElement;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.managers.StreamSession;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.network.ApiClient;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.views.video.VinsonVideoView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import nl.sbs.sbs6.utopia.R;

/**
 * Runs the app as the host does: the backend stand-in, VinsonActivity from the manifest, and the
 * main looper turned until what a test waits for shows.
 */
public final class AppRun {
    /**
     * Port given to BackendServer.start in freshInstall.
     */
    public static final int PORT = 18080;

    private AppRun() {
    }

    /**
     * The app's singletons and the bus outlive a Robolectric application: clearing them makes the
     * next launch a cold start, of a fresh install at the start of a test.
     */
    public static void freshInstall() {
        // Settling first lets calls left from the previous test deliver before the state they
        // would write to is cleared.
        settle();
        BackendServer.start(PORT);
        BackendServer.reload();
        // Each listed class has every static, non-final, non-primitive field set to null.
        for (String name : new String[]{"com.talnotor.vinson.app.ConfigManager", "com.talnotor.vinson.managers.UserManager",
                "com.talnotor.vinson.config.AppPreferences", "com.talnotor.vinson.push.SnsRegistrar",
                "com.gigya.socialize.android.GSAPI"}) {
            clearStatics(name);
        }
        // The playback controller is signalled before its statics are cleared, since stopPlayback
        // finds it through the instance field that clearing sets to null.
        stopPlayback();
        clearStatics("com.talnotor.vinson.managers.PlaybackController");
        // These three get a fresh object from their no-argument constructor rather than null.
        replaceInstance("com.talnotor.vinson.managers.LanguageManager");
        replaceInstance("com.talnotor.vinson.managers.AdvertisementManager");
        replaceInstance("com.talnotor.vinson.managers.StreamSession");
        try {
            Class<?> webServer = Class.forName("com.talnotor.vinson.util.WebServer");
            Field f = webServer.getDeclaredField("INSTANCE");
            f.setAccessible(true);
            // A running web server is stopped before its INSTANCE is dropped.
            if (f.get(null) != null) {
                webServer.getMethod("stop").invoke(f.get(null));
            }
            f.set(null, null);
            // Emptying the bus's handler and producer maps removes everything registered by
            // earlier activities, so posted events reach only objects of the next launch.
            for (String map : new String[]{"handlersByType", "producersByType"}) {
                Field handlers = BusProvider.getBus().getClass().getDeclaredField(map);
                handlers.setAccessible(true);
                ((Map<?, ?>) handlers.get(BusProvider.getBus())).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the controller's running flag to false and calls notifyAll on its lock object, so a
     * thread waiting on that lock wakes and can see the flag. notifyAll is only legal while
     * holding that object's monitor, hence the synchronized block. Does nothing when no controller
     * instance exists.
     */
    private static void stopPlayback() {
        try {
            Class<?> c = Class.forName("com.talnotor.vinson.managers.PlaybackController");
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            Object controller = instance.get(null);
            if (controller != null) {
                Field running = c.getDeclaredField("running");
                running.setAccessible(true);
                running.set(controller, false);
                Field lock = c.getDeclaredField("lock");
                lock.setAccessible(true);
                synchronized (lock.get(controller)) {
                    lock.get(controller).notifyAll();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatics(String className) {
        try {
            for (Field f : Class.forName(className).getDeclaredFields()) {
                // Final fields cannot be reset, and a primitive field cannot take null, so both
                // kinds are left as they are.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Requires a no-argument constructor and a static field named instance; either one missing
     * becomes an IllegalStateException.
     */
    private static void replaceInstance(String className) {
        try {
            Class<?> c = Class.forName(className);
            java.lang.reflect.Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, constructor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The activity of the last launch; settle closes it, and a new launch replaces it.
     */
    private static ActivityController<VinsonActivity> current;

    public static ActivityController<VinsonActivity> launch(Intent intent) {
        current = Robolectric.buildActivity(VinsonActivity.class, intent);
        // setup takes the activity through create, start and resume, and makes it visible.
        current.setup();
        return current;
    }

    /**
     * The user leaves the app and it is closed.
     */
    public static void close() {
        // Must follow a launch: with no current activity this throws a NullPointerException.
        current.pause().stop().destroy();
        current = null;
    }

    public static VinsonActivity launch() {
        return launch(null).get();
    }

    /**
     * Turns the main looper until the condition holds; fails after 20 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is real time, 20000 ms ahead. Each pass runs the looper's due tasks, checks
        // the condition and sleeps 10 ms, so background threads get time to post results.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("Timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /**
     * Turns the main looper for the given time, letting the device clock run with it.
     */
    public static void runFor(long millis) {
        // Each pass advances the looper clock by 10 ms and sleeps 10 ms of real time. A call for
        // 3000 ms makes about 300 passes and moves the device clock by about as much.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The language text the backend serves under key.
     */
    public static String servedText(String key) {
        // Returns the first entry whose Key matches, or null when none does.
        for (JsonElement value : BackendServer.data().getAsJsonArray("languagevalues")) {
            if (value.getAsJsonObject().get("Key").getAsString().equals(key)) {
                return value.getAsJsonObject().get("StringValue").getAsString();
            }
        }
        return null;
    }

    /**
     * The page of the pager of the given type, or null while the pager does not hold one.
     */
    public static <T extends View> T page(VinsonActivity activity, Class<T> type) {
        // Only pages the pager currently holds as children are checked, and the first one of the
        // type wins.
        ViewGroup pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return type.cast(pager.getChildAt(i));
            }
        }
        return null;
    }

    public static VinsonVideoView video(VinsonActivity activity) {
        return (VinsonVideoView) activity.findViewById(R.id.video);
    }

    /**
     * The host's part: the media player has prepared the stream the video view was given.
     */
    public static void prepareVideo(VinsonActivity activity) {
        // Registers ten minutes of media, 600000 ms, for the view's URL with Robolectric's media
        // player so that preparing a player on it succeeds. It then gives the view the same
        // duration and calls the app's prepared listener with that player. A URL must already be
        // set on the view.
        String url = shadowOf(video(activity)).getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
            player.prepare();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(video(activity)).setDuration(600000);
        shadowOf(video(activity)).getOnPreparedListener().onPrepared(player);
    }

    /**
     * The user taps "next" on the welcome screen of a first start.
     */
    public static void passWelcome(VinsonActivity activity) {
        // Waits until the button exists before tapping it.
        waitFor("the welcome screen", () -> activity.findViewById(R.id.init_welcome_next) != null);
        activity.findViewById(R.id.init_welcome_next).performClick();
    }

    public static VinsonActivity startToPlayer() {
        VinsonActivity activity = launch();
        passWelcome(activity);
        // Ready once the app has handed a source to the video view.
        waitFor("the first channel", () -> shadowOf(video(activity)).getVideoURIString() != null);
        return activity;
    }

    /**
     * Closes the app and lets the calls it still has running (sign-in, push registration steps,
     * API requests) deliver on the main looper, so that none of them lands in the next test's app.
     */
    public static void settle() {
        // Closes any open activity first, then loops for at most 10 seconds.
        if (current != null) {
            close();
        }
        long end = System.currentTimeMillis() + 10000;
        // The loop ends after three passes in a row find the main looper idle, or at the deadline;
        // a busy pass resets the count to zero.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Waiting for an empty task on the GSAPI executor holds the pass until that
                // executor reaches it, giving sign-in work queued earlier its turn.
                Object gigya = field(GSAPI.class, null, "instance");
                if (gigya != null) {
                    ((ExecutorService) field(GSAPI.class, gigya, "executor")).submit(() -> { }).get(10, TimeUnit.SECONDS);
                }
                FutureTask<Void> marker = new FutureTask<>(() -> { }, null);
                // SERIAL_EXECUTOR runs tasks one at a time in order, so once the marker has run,
                // every AsyncTask queued before it has finished.
                AsyncTask.SERIAL_EXECUTOR.execute(marker);
                marker.get(10, TimeUnit.SECONDS);
                ApiClient api = VinsonApp.getInstance().getDataManager();
                for (String queue : new String[]{"requestQueue", "configQueue"}) {
                    // Volley keeps each request in mCurrentRequests until it finishes. The looper
                    // is turned until both of the ApiClient's queues are empty, so their responses
                    // are delivered.
                    Set<?> requests = (Set<?>) field(RequestQueue.class, field(ApiClient.class, api, queue), "mCurrentRequests");
                    while (!requests.isEmpty() && System.currentTimeMillis() < end) {
                        shadowOf(Looper.getMainLooper()).idle();
                        sleep(10);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /**
     * Reads a declared field of type from owner, or a static field when owner is null.
     */
    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * The user swipes to the tile page, taps the login box and logs in; returns when the app has
     * started over with the user and plays again.
     */
    public static void logIn(VinsonActivity activity, String loginId, String password) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
        // The pager was switched to page 0 without animation; the wait covers the box not existing
        // yet.
        waitFor("the login box", () -> activity.findViewById(R.id.loginblock_user_box) != null);
        activity.findViewById(R.id.loginblock_user_box).performClick();
        ((TextView) activity.findViewById(R.id.gigyalogin_username)).setText(loginId);
        ((TextView) activity.findViewById(R.id.gigyalogin_password)).setText(password);
        // The fields were filled directly, so the login button submits those values.
        activity.findViewById(R.id.gigyalogin_login).performClick();
        // the restart clears the ready flag at once; the new stream token comes after it is set again
        waitFor("the restart after the login", () -> UserManager.getInstance().isLoggedIn()
                && ConfigManager.getInstance().isReady() && StreamSession.getInstance().getToken() != null);
    }

    /**
     * The texts of the shown views, in layout order; screenTexts keeps only those inside the window.
     */
    public static List<String> visibleTexts(View view) {
        // Collects the text of every visible TextView, including ones scrolled or clipped out of
        // the window.
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts, false);
        return texts;
    }

    public static List<String> screenTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts, true);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts, boolean onScreen) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped even
        // when they are VISIBLE themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; with onScreen, getGlobalVisibleRect must report some part of
        // the view inside the window.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && (!onScreen || view.getGlobalVisibleRect(new Rect()))) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts, onScreen);
            }
        }
    }
}
