/*
 * Robolectric tests that launch main the way the launcher does, then drive it with touch drags,
 * key-up events, options-menu choices and dialog buttons, and check the page index `current`, the
 * dialogs, the files written to external storage and the media player's state. Each test builds
 * its activity through start(), which also keeps the controller so a test can tear the activity
 * down and start a fresh one. chooseMenu, press and save idle the main looper after acting, so
 * posted work and dialog changes have run before anything is asserted.
 */
package com.evbeza.digital.atomic1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Per-test temporary folder under which the save test places its external storage directories;
     * it is deleted after each test.
     */
    @Rule public TemporaryFolder card = new TemporaryFolder();
    /**
     * Overwritten by every start() call, so it always controls the most recently started activity.
     */
    private ActivityController<main> controller;

    /** Starts main the way the launcher does, from the manifest's MAIN/LAUNCHER entry. */
    private main start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry resolves to any class other than main.
        assertEquals(main.class.getName(), launch.getComponent().getClassName());
        // setup() carries the activity through create, start, resume and visible, so its views and
        // window flags exist before any assertion.
        controller = Robolectric.buildActivity(main.class, launch).setup();
        return controller.get();
    }

    private static main.MyImageSwitcher switcher(main a) {
        // Assumes the switcher is the first child of the content view; the cast throws if the
        // layout puts anything else there.
        return (main.MyImageSwitcher) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void drag(main a, float fromX, float toX, float y) {
        // Sends only a down and an up with no moves in between, so the code under test must work
        // from the two x positions alone.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static void keyUp(main a, int keyCode, long time) {
        // Down time and event time are both `time`; the dpad test varies only this value to probe
        // the half-second throttle.
        a.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0));
    }

    private static Dialog chooseMenu(main a, String title) {
        // The menu key press on the decor view makes the options menu be created, so the shadow
        // can hand it back.
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Selects every item whose title matches; if none matches, nothing is selected and the
            // previous latest dialog is returned.
            if (title.contentEquals(item.getTitle())) {
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        }
        // Runs posted work so that a dialog opened by the selection is already showing when it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static CharSequence title(Dialog d) {
        // Throws ClassCastException if the dialog is not an AlertDialog.
        return shadowOf((AlertDialog) d).getTitle();
    }

    private static void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves through the menu and waits for the save thread to dismiss the progress dialog. */
    private static void save(main a, String name) throws InterruptedException {
        AlertDialog d = (AlertDialog) chooseMenu(a, "Save to SD");
        ((EditText) d.findViewById(R.id.filename_string)).setText(name);
        press(d, DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog must appear even when the storage directory does not exist, as in the
        // last save of the save test.
        assertTrue(progress instanceof ProgressDialog);
        // Polls for up to 500 × 10 ms = 5 s, idling the looper each time so a dismiss posted by
        // the save thread gets to run.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
    }

    @Test
    public void startsFullScreenOnFirstPage() throws Exception {
        main a = start();
        assertTrue(a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, a.current);
        assertEquals(3, switcher(a).getCount());
        Bitmap page = ((BitmapDrawable) ((ImageView) switcher(a).getCurrentView()).getDrawable()).getBitmap();
        assertEquals(480, page.getWidth());
        assertEquals(320, page.getHeight());
        assertEquals(0xFFC03030, page.getPixel(10, 10)); // image_1.jpg's solid red
    }

    @Test
    public void swipesTurnPagesAndClampAtTheEnds() throws Exception {
        main a = start();
        // A horizontal move and the page shown after it: more than 20 px left turns forward, right turns back,
        // 20 px or less is a tap, and both ends clamp.
        int[][] moves = {{50, 0}, {-50, 1}, {-20, 1}, {-21, 2}, {-50, 2}, {50, 1}, {21, 0}, {50, 0}};
        // Every drag starts at x 250: from page 0, +50 clamps at 0, −50 goes to 1, −20 is a tap,
        // −21 goes to 2, −50 clamps at 2, then +50 goes to 1, +21 to 0 and +50 clamps at 0.
        for (int[] move : moves) {
            drag(a, 250, 250 + move[0], 100);
            assertEquals(move[1], a.current);
        }
    }

    @Test
    public void dpadTurnsPagesOncePerHalfSecond() throws Exception {
        main a = start();
        // Key events go to the focused view, so without focus the dpad presses would never reach
        // the switcher.
        assertTrue(switcher(a).requestFocus());
        keyUp(a, KeyEvent.KEYCODE_DPAD_LEFT, 1000);
        assertEquals(1, a.current);
        // Only 400 ms after the turn at 1000, so it is ignored.
        keyUp(a, KeyEvent.KEYCODE_DPAD_LEFT, 1400);
        assertEquals(1, a.current);
        // Accepted 600 ms after the turn at 1000 even though the ignored key came just 200 ms
        // earlier, so the interval counts from the last accepted turn.
        keyUp(a, KeyEvent.KEYCODE_DPAD_RIGHT, 1600);
        assertEquals(0, a.current);
    }

    /**
     * Android's Activity.showDialog calls onPrepareDialog at every showing, Robolectric's shadow only at the first;
     * this hands showDialog back to Android's own code.
     */
    @Implements(Activity.class)
    public static class ShadowPreparingActivity extends ShadowActivity {
        @RealObject private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector runs Activity's own showDialog instead of the shadowed one, so
            // onPrepareDialog runs on every showing.
            return reflector(ActivityDialogs.class, real).showDialog(id, args);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct boolean showDialog(int id, Bundle args);
    }

    @Test
    @Config(shadows = ShadowPreparingActivity.class)
    public void navigationDialogJumpsToChosenPage() throws Exception {
        main a = start();
        Dialog d = chooseMenu(a, "Navigation");
        // The title reads current page plus one over page count and updates as the bar moves.
        assertEquals("1/3", title(d).toString());
        SeekBar bar = d.findViewById(R.id.seek);
        bar.setProgress(2);
        assertEquals("3/3", title(d).toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, a.current);

        // +50 px is a rightward drag, which turns back from page 2 to page 1.
        drag(a, 200, 250, 100);
        d = chooseMenu(a, "Navigation");
        assertEquals("2/3", title(d).toString());
        // The bar from the first showing is checked again, so the same dialog is reused and
        // onPrepareDialog has reset it to the current page.
        assertEquals(1, bar.getProgress());
        bar.setProgress(0);
        // The negative button discards the bar's new position, so the page stays at 1.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, a.current);
    }

    @Test
    public void saveWritesBookAndIconAndSkipsUnwritableCard() throws Exception {
        File sdcard = card.newFolder("sdcard");
        // The activity reads the external storage directory when it saves, so it is set before
        // start().
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        main a = start();
        save(a, "book");

        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(sdcard, "book.jzw")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), zip.readAllBytes());
            }
        }
        // Exactly the three pages, music.mp3 and pos.ini; a duplicate entry name would overwrite
        // in the map and lower this count.
        assertEquals(5, entries.size());
        for (int i = 1; i <= 3; i++) {
            String page = "image_" + i + ".jpg";
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", page)), entries.get(page));
        }
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/music.mp3")), entries.get("music.mp3"));
        // The saved position data is pinned byte for byte, so any change to what is written for it
        // fails here.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 1, 84, 0, 0, 0, (byte) 240, 0, 0, 1, (byte) 214, 0, 0, 1, 24},
                entries.get("pos.ini"));
        // The launcher icon is copied next to the archive under the archive name with ".png"
        // appended.
        assertArrayEquals(a.getResources().openRawResource(R.drawable.icon).readAllBytes(),
                Files.readAllBytes(new File(sdcard, "book.jzw.png").toPath()));

        save(a, "");
        // An empty file name falls back to the app name.
        assertTrue(new File(sdcard, a.getString(R.string.app_name) + ".jzw").isFile());
        File missing = new File(card.getRoot(), "no-card");
        // This directory was never created; the save must still finish its progress dialog and
        // must not create it.
        ShadowEnvironment.setExternalStorageDirectory(missing.toPath());
        save(a, "book");
        assertFalse(missing.exists());
    }

    @Test
    public void remembersPageAcrossRestart() throws Exception {
        main a = start();
        drag(a, 250, 200, 100);
        // A full teardown followed by a new activity, not a recreate, so no instance-state bundle
        // carries the page across.
        controller.pause().stop().destroy();
        assertEquals(1, start().current);
    }

    /** Landscape 800x480, where the hotspot is 566.7 < x < 783.3 and 360 < y < 420. */
    @Test
    @Config(qualifiers = "w800dp-h480dp-mdpi")
    public void hotspotOnFirstPageTogglesMusicAndTurningStopsIt() throws Exception {
        // Every media source reports a 1000 ms duration and prepares with no delay, so playback
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        main a = start();
        // y 300 lies outside the hotspot's height range, so no player is created.
        drag(a, 700, 700, 300);
        assertNull(ReflectionHelpers.getField(a, "player"));
        drag(a, 700, 700, 390);
        MediaPlayer player = ReflectionHelpers.getField(a, "player");
        assertNotNull(player);
        assertTrue(player.isPlaying());
        // A second tap in the hotspot pauses the same player, and a third resumes it.
        drag(a, 700, 700, 390);
        assertFalse(player.isPlaying());
        drag(a, 700, 700, 390);
        assertTrue(player.isPlaying());

        // A −100 px drag turns to page 1, which must also stop and release the player.
        drag(a, 700, 600, 390);
        assertEquals(1, a.current);
        assertFalse(player.isPlaying());
        // END is the state a released player ends in.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        drag(a, 700, 700, 390);
        // The hotspot is only active on the first page, so the same tap on page 1 leaves the
        // released player's field null.
        assertNull(ReflectionHelpers.getField(a, "player"));
    }
}
