/*
 * Base for the app's Robolectric tests: before each test it writes the demo library to a temporary
 * folder, starts an EmbyServer over it with one user, clears the app's static caches and wires a
 * real PlaybackService into service binding. Tests launch MainActivity, drive it with click, pick
 * and type, and wait with waitFor, which keeps calling idle to pump the main looper and deliver
 * started-service intents by hand while server and worker threads run in real time. Views are
 * found by text or content description under screen(), which prefers the topmost showing dialog.
 */
package com.dradalia.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dradalia.stubs.DemoLibrary;
import com.dradalia.stubs.EmbyServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app as a car head unit would: the Emby stand-in on this machine with the demo library,
 * PlaybackService bound and started, MainActivity from its launcher, and helpers that find and
 * press the app's own views by their text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public abstract class AppTestBase {
    /**
     * The only account the server knows; signIn() uses it by default.
     */
    static final String USER = "demo", PASSWORD = "secret";

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    protected Application app;
    protected File library;
    protected EmbyServer server;
    protected PlaybackService playback;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startHost() throws Exception {
        library = temp.newFolder("library");
        DemoLibrary.write(library);
        server = new EmbyServer(library, 0);
        server.addUser(USER, PASSWORD);
        startDevice();
    }

    /**
     * A fresh app process, as on a device: the app's singletons would otherwise keep the last
     * test's files. PlaybackService is created and handed to bindService, as the system would.
     */
    protected void startDevice() {
        try {
            // Each cache keeps its singleton in a static field named instance; nulling it makes
            // the next access build a new one over this test's files.
            for (Class<?> type : new Class<?>[] {AudioCache.class, LyricsRepository.class, ArtworkCache.class, BrowseCache.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of letting state leak between
            // tests.
            throw new AssertionError(e);
        }
        app = RuntimeEnvironment.getApplication();
        // The device's player: every data source is a playable 3 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        playback = Robolectric.buildService(PlaybackService.class).create().get();
        // Registering the binder makes the app's bindService connect to this same instance, which
        // tests then inspect as playback.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), playback.onBind(new Intent()));
    }

    @After
    public void stopHost() {
        // Torn down in reverse order of setup: activity, then service, then server.
        if (controller != null) controller.pause().stop().destroy();
        playback.onDestroy();
        server.stop();
    }

    /** Starts MainActivity from its launcher, as the car does. */
    protected MainActivity launch() {
        // setup() drives the activity through its lifecycle up to visible, so its views exist when
        // launch returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches the app and signs in through the login screen's own fields and button. */
    protected MainActivity signIn() {
        return signIn(server.url(), USER, PASSWORD);
    }

    protected MainActivity signIn(String address, String user, String password) {
        launch();
        type(R.id.server, address);
        type(R.id.username, user);
        type(R.id.password, password);
        activity.findViewById(R.id.sign_in).performClick();
        // Done only when the login button is gone and the home tab label shows; a refused sign-in
        // leaves the button and times out here.
        waitFor(() -> activity.findViewById(R.id.sign_in) == null && find("首页") != null);
        return activity;
    }

    protected void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Lets the app's worker threads and the main looper run, hands started service intents to
     * the running PlaybackService as the system would, and advances the clock a little.
     */
    protected void idle() {
        // Three rounds, because looper work can start a service and a service command can post
        // more looper work; each round advances the clock 10 ms, about 30 ms in all.
        for (int i = 0; i < 3; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                ComponentName component = started.getComponent();
                // Intents for other services are taken off the queue and dropped.
                if (component != null && component.getClassName().equals(PlaybackService.class.getName()))
                    playback.onStartCommand(started, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline of 15 s, since the server and worker threads run in real time
        // while the looper is advanced by hand.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            // The failure lists every visible text to show where the app got stuck.
            if (System.currentTimeMillis() > deadline) fail("timed out; screen shows: " + texts());
            // A real sleep gives background threads time between looper passes.
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The root of what shows on top: the latest open dialog, or else the activity. */
    protected View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog is ignored and the activity's window is searched instead.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** The first shown view whose text or content description is {@code text}, or null. */
    protected View find(String text) {
        return find(screen(), text);
    }

    static View find(View view, String text) {
        // A hidden view hides its whole subtree, so a match is always something on screen.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // Content descriptions let icon-only buttons be found by their accessibility label.
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses the view showing {@code text} (or its nearest clickable parent) and lets the app run. */
    protected void click(String text) {
        waitFor(() -> find(text) != null);
        // The text often sits on a label inside a clickable row, so the press goes to the first
        // clickable ancestor.
        View view = find(text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    /** Presses the list or menu row showing {@code text}. */
    protected void pick(String text) {
        waitFor(() -> row(screen(), text) != null);
        View row = row(screen(), text);
        // row() returns a direct child of an AdapterView, so the cast holds; performItemClick
        // fires the list's item listener with the row's position and id.
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The first shown row of a list under {@code view} that shows {@code text}, or null. */
    static View row(View view, String text) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // Inside an AdapterView each child counts as one row and is matched anywhere in its
            // subtree; elsewhere the search keeps descending.
            View found = view instanceof AdapterView ? (find(child, text) != null ? child : null) : row(child, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first text field under {@code view}, or null. */
    static EditText edit(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Every text shown on screen, in layout order. */
    protected List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(screen(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so blank placeholders do not clutter failure messages.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    protected AlertDialog dialog() {
        // The latest dialog, showing or not, or null when none was created.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
