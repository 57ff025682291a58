/*
 * Runs the main menu against real album directories in the app's files folder. It covers the list
 * and its rows, the row edit menu, hiding with and without a passcode, the hint popups and the
 * ads. album() builds each album the app's way and renames its directory to stamp_title, so the
 * 14-digit stamp decides the list order, then feeds the clips again at their moved paths. start()
 * stores the tutorial and hint flags, builds the activity and gives it window focus. AsyncTask
 * work runs inline, and playback positions are stored under POS followed by an album's directory
 * path, which lets renames and deletes be checked to carry them along.
 */
package com.evvaren.videoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    /**
     * Positions are keyed by this prefix plus the album directory path.
     */
    private static final String POS = "video_player_video_position";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences(MainMenuActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        TestMedia.install();
        MainMenuActivity.intertitialCounter = 0;
        // AsyncTasks run on the calling thread, so loading finishes before the assertions read the
        // list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** An album made the app's way, its directory then renamed to stamp_title to fix its age. */
    private File album(String stamp, String title, boolean secret, long... durationsMs) throws IOException {
        ConcatenatedVideoEntry album = TestMedia.makeAlbum(ctx, title, durationsMs);
        album.setIsSecret(secret);
        // Saving before the rename lets playlist.xml, with its title and secret flag, move with
        // the directory.
        album.save(ctx);
        File dir = new File(ctx.getFilesDir(), stamp + "_" + title);
        // Renaming changes every clip's path, so each clip is fed again at its new path to keep
        // its duration.
        assertTrue(new File(album.getDirPath()).renameTo(dir));
        for (int i = 0; i < durationsMs.length; i++) {
            TestMedia.feedClip(new File(dir, album.getPlaylist().get(i).getFileName()).getPath(), durationsMs[i]);
        }
        return dir;
    }

    /** Starts the main menu past the tutorial, with the hide hint pending or retired, and focused. */
    private ActivityController<MainMenuActivity> start(boolean hideHintPending) {
        // commit writes synchronously, so the activity built next sees the flags.
        prefs.edit().putBoolean("is_tutorial_seen", true).putBoolean("is_show_secret_hide_popup", hideHintPending).commit();
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // Focus is given at once, since the hint popups are examined right after start and the
        // hint test calls this again after each step.
        controller.get().onWindowFocusChanged(true);
        return controller;
    }

    private static ListView listView(Activity a) {
        // Idles the main looper so posted list updates are applied before children are read.
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(R.id.main_menu_list_view);
    }

    private static View row(Activity a, int i) {
        return listView(a).getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks an item of the row's edit menu by its title. */
    private static void rowMenu(Activity a, int i, int titleId) {
        // Opens the row's edit popup and clicks the item whose title matches. A title that is not
        // in the menu fails the test.
        row(a, i).findViewById(R.id.main_row_edit_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int k = 0; k < menu.getMenu().size(); k++) {
            MenuItem item = menu.getMenu().getItem(k);
            if (item.getTitle().equals(a.getString(titleId))) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + a.getString(titleId));
    }

    private static void dialogButton(int which) {
        // Presses the given button on the latest dialog and idles so its handler's work lands.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String xml(File dir) throws IOException {
        // Reads playlist.xml raw so tests can look for the title and secret tags directly.
        return new String(Files.readAllBytes(new File(dir, "playlist.xml").toPath()));
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the player through the + button, presses back there and returns to the main menu. */
    private static void visitPlayer(ActivityController<MainMenuActivity> main) {
        MainMenuActivity a = main.get();
        // The + button makes a new album and starts the player. The main menu is paused and
        // stopped while the player runs.
        a.findViewById(R.id.main_menu_add_button).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        main.pause().stop();
        // Pressing back in the player, with no clip recorded, ends the visit.
        Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get().onBackPressed();
        main.restart();
        // The cancelled result and the resume bring the main menu back, and each such visit counts
        // toward the interstitial.
        shadowOf(a).receiveResult(intent, Activity.RESULT_CANCELED, null);
        main.resume();
    }

    @Test
    public void firstStartOnEmptyFilesDirOpensTutorial() {
        // An empty files directory with no stored flags opens the tutorial and shows an empty
        // list.
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, ((android.widget.ListView) activity.findViewById(R.id.main_menu_list_view)).getCount());
    }

    @Test
    public void listShowsAlbumsNewestFirstWithDurationThumbnailAndCollapsedSecretRow() throws IOException {
        File old = album("20200101000000", "Old", false, 3000, 4500);
        // The 2021 stamp is newer, so New comes first even though it is made second.
        album("20210101000000", "New", true, 61000);
        // An XML file in the album directory with no clip of its own. Loading the list deletes it.
        File orphan = new File(old, "19990101000000000.xml");
        Files.write(orphan.toPath(), "<Info/>".getBytes());
        MainMenuActivity a = start(false).get();

        assertEquals(2, listView(a).getCount());
        View secret = row(a, 0);
        assertEquals("New", text(secret, R.id.main_menu_row_title));
        // 61000 ms is 1 min 1 s, shown as 01:01.
        assertEquals("01:01", text(secret, R.id.main_menu_row_duration_label));
        assertEquals(View.VISIBLE, secret.findViewById(R.id.main_menu_row_secret_view).getVisibility());
        // The secret row is collapsed but still shows its secret mark.
        assertEquals(View.GONE, secret.findViewById(R.id.main_menu_row_layout_to_hide).getVisibility());
        View plain = row(a, 1);
        assertEquals("Old", text(plain, R.id.main_menu_row_title));
        // 3000 + 4500 = 7500 ms, shown as 00:07 with the half second dropped.
        assertEquals("00:07", text(plain, R.id.main_menu_row_duration_label));
        assertEquals(View.GONE, plain.findViewById(R.id.main_menu_row_secret_view).getVisibility());
        assertEquals(View.VISIBLE, plain.findViewById(R.id.main_menu_row_layout_to_hide).getVisibility());
        assertNotNull(((ImageView) plain.findViewById(R.id.main_menu_row_thumbnail_view)).getDrawable());
        assertFalse(orphan.exists());
    }

    @Test
    public void createAlbumOpensPlayerAsNewAndBackWithoutClipDeletesIt() {
        ActivityController<MainMenuActivity> main = start(true);
        MainMenuActivity a = main.get();
        // The + button creates one directory, named with a 14-digit stamp and "New album" and
        // holding playlist.xml, then starts the player flagged as new.
        a.findViewById(R.id.main_menu_add_button).performClick();
        File[] dirs = ctx.getFilesDir().listFiles();
        assertEquals(1, dirs.length);
        assertTrue(dirs[0].getName().matches("\\d{14}_New album"));
        assertTrue(new File(dirs[0], "playlist.xml").exists());
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("new", false));

        main.pause().stop();
        // Leaving the player without a clip deletes the new album's directory, so the list is
        // empty on return.
        Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get().onBackPressed();
        assertFalse(dirs[0].exists());
        main.restart();
        shadowOf(a).receiveResult(intent, Activity.RESULT_CANCELED, null);
        main.resume();
        assertEquals(0, listView(a).getCount());
    }

    @Test
    public void tapOnRowOpensPlayerWithItsClipsOnceHideHintIsRetired() throws IOException {
        album("20200101000000", "Trip", false, 3000, 4500);
        MainMenuActivity a = start(true).get();
        ListView list = listView(a);
        // While the hide hint is pending, a row tap starts nothing.
        list.performItemClick(row(a, 0), 0, 0);
        assertNull(shadowOf(a).getNextStartedActivity());

        prefs.edit().putBoolean("is_show_secret_hide_popup", false).commit();
        list.performItemClick(row(a, 0), 0, 0);
        // Once the hint is retired, the tap passes the album as a serialized entry with both
        // clips, flagged as not new.
        Intent intent = shadowOf(a).getNextStartedActivity();
        ConcatenatedVideoEntry video = (ConcatenatedVideoEntry) intent.getSerializableExtra("video");
        assertEquals(2, video.getPlaylist().size());
        assertFalse(intent.getBooleanExtra("new", true));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        assertEquals("Trip", text(player.getWindow().getDecorView(), R.id.video_player_title_label));
    }

    @Test
    public void changeTitleMovesDirectoryAndPositionButNotOntoAnExistingTitle() throws IOException {
        File trip = album("20200101000000", "Trip", false, 3000);
        File beach = album("20200101000000", "Beach", false, 2000);
        // Both albums share a stamp. Trip is row 0, and its position is stored under its path.
        prefs.edit().putInt(POS + trip.getPath(), 1234).commit();
        MainMenuActivity a = start(false).get();
        assertEquals("Trip", text(row(a, 0), R.id.main_menu_row_title));

        rowMenu(a, 0, R.string.main_menu_row_change_title);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Holiday");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        File holiday = new File(ctx.getFilesDir(), "20200101000000_Holiday");
        assertFalse(trip.exists());
        assertTrue(xml(holiday).contains("<title>Holiday</title>"));
        assertTrue(new File(holiday, "playlist.xml").exists());
        // The position moves to the key of the new path, and the old key is removed.
        assertEquals(1234, prefs.getInt(POS + holiday.getPath(), 0));
        assertFalse(prefs.contains(POS + trip.getPath()));
        assertEquals("Holiday", text(row(a, 0), R.id.main_menu_row_title));

        // The harmless mistake: a title whose directory exists already changes nothing.
        rowMenu(a, 0, R.string.main_menu_row_change_title);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Beach");
        // Renaming Holiday to Beach would give the same 20200101000000_Beach path as the other
        // album, so no directory, title or position changes.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(holiday.exists());
        assertTrue(xml(holiday).contains("<title>Holiday</title>"));
        assertTrue(xml(beach).contains("<title>Beach</title>"));
        assertEquals(1234, prefs.getInt(POS + holiday.getPath(), 0));
        assertEquals("Holiday", text(row(a, 0), R.id.main_menu_row_title));
    }

    @Test
    public void deleteAfterOkRemovesAlbumAndPositionCancelKeepsThem() throws IOException {
        File trip = album("20200101000000", "Trip", false, 3000);
        prefs.edit().putInt(POS + trip.getPath(), 1234).commit();
        MainMenuActivity a = start(false).get();

        rowMenu(a, 0, R.string.main_menu_row_delete_album);
        // The negative button cancels, so the album, its row and its position all stay.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(trip.exists());
        assertEquals(1, listView(a).getCount());
        assertTrue(prefs.contains(POS + trip.getPath()));

        rowMenu(a, 0, R.string.main_menu_row_delete_album);
        // OK deletes the directory, drops the row and removes the stored position.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(trip.exists());
        assertEquals(0, listView(a).getCount());
        assertFalse(prefs.contains(POS + trip.getPath()));
    }

    @Test
    public void firstHideNeedsNoPasscodeLaterHideWaitsForPasscodeResult() throws IOException {
        File first = album("20210101000000", "First", false, 3000);
        File second = album("20200101000000", "Second", false, 3000);
        MainMenuActivity a = start(true).get();

        // With the hide hint pending, the first hide marks the album secret at once without a
        // passcode. It also retires the hide hint and turns on the show hint.
        rowMenu(a, 0, R.string.main_menu_row_hide_album);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(xml(first).contains("<secret>true</secret>"));
        assertFalse(prefs.getBoolean("is_show_secret_hide_popup", true));
        assertTrue(prefs.getBoolean("is_show_secret_show_popup", false));

        // Pressing more, the button the show hint points at, comes before the later hides.
        a.findViewById(R.id.main_menu_more_button).performClick();
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            // Each later hide starts the passcode screen in secret mode and waits. The album stays
            // unhidden until the result arrives: a cancel leaves it unhidden, and OK hides it.
            rowMenu(a, 1, R.string.main_menu_row_hide_album);
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(PasswordActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue(intent.getBooleanExtra("secret", false));
            assertTrue(xml(second).contains("<secret>false</secret>"));
            shadowOf(a).receiveResult(intent, result, new Intent());
        }
        assertTrue(xml(second).contains("<secret>true</secret>"));
        // The hidden row is collapsed because secret mode is off.
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.main_menu_row_layout_to_hide).getVisibility());
    }

    @Test
    public void cancelledHidePasscodeLeavesSecretModeSwitchWorking() throws IOException {
        File trip = album("20200101000000", "Trip", false, 3000);
        MainMenuActivity a = start(false).get();
        rowMenu(a, 0, R.string.main_menu_row_hide_album);
        // The hide is cancelled at the passcode screen.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        a.findViewById(R.id.main_menu_more_button).performClick();
        latestPopup().getContentView().findViewById(R.id.main_menu_secret_button).performClick();
        // OK for the switch's passcode request turns secret mode on and does not hide the album
        // whose hide was cancelled.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertTrue(prefs.getBoolean("is_show_secret_videos", false));
        assertTrue(xml(trip).contains("<secret>false</secret>"));
    }

    @Test
    public void hintsPointAtAddThenRowEditThenMoreButton() throws IOException {
        ActivityController<MainMenuActivity> empty = start(true);
        // With no album and the hint pending, the create-album hint is shown.
        PopupWindow create = latestPopup();
        assertTrue(create.isShowing());
        assertNotNull(create.getContentView().findViewById(R.id.main_menu_create_album_popup));
        // Destroyed before the next start so its popup and activity do not mix with the next one.
        empty.pause().stop().destroy();

        album("20200101000000", "Trip", false, 3000);
        MainMenuActivity a = start(true).get();
        PopupWindow hide = latestPopup();
        assertTrue(hide.isShowing());
        // With an album present, the hide hint shows over a highlight layer, and home, add and
        // more stop taking clicks.
        assertNotNull(hide.getContentView().findViewById(R.id.main_menu_secret_hide_popup));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_menu_highlight_layout).getVisibility());
        for (int id : new int[] {R.id.main_menu_home_button, R.id.main_menu_add_button, R.id.main_menu_more_button}) {
            assertFalse(a.findViewById(id).isClickable());
        }

        // Hiding an album and regaining focus swaps the hide hint for the show hint, still over
        // the highlight.
        rowMenu(a, 0, R.string.main_menu_row_hide_album);
        a.onWindowFocusChanged(true);
        assertFalse(hide.isShowing());
        PopupWindow show = latestPopup();
        assertTrue(show.isShowing());
        assertNotNull(show.getContentView().findViewById(R.id.main_menu_secret_show_popup));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_menu_highlight_layout).getVisibility());

        // Pressing more and regaining focus closes the last hint, removes the highlight and makes
        // the buttons clickable again.
        a.findViewById(R.id.main_menu_more_button).performClick();
        a.onWindowFocusChanged(true);
        assertFalse(show.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.main_menu_highlight_layout).getVisibility());
        assertTrue(a.findViewById(R.id.main_menu_add_button).isClickable());
    }

    @Test
    public void bannerAndInterstitialAfterThreePlayerVisitsUnlessPurchased() {
        ActivityController<MainMenuActivity> main = start(true);
        // One AdView log line comes from the banner at start.
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
        // No interstitial appears through two visits, and the third visit brings exactly one.
        for (int i = 0; i < 3; i++) {
            assertEquals(0, ShadowLog.getLogsForTag("InterstitialAd").size());
            visitPlayer(main);
        }
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        main.pause().stop().destroy();

        // The log is not cleared, so the counts below include the first run. Staying at one means
        // the purchased run loaded no banner and showed no interstitial.
        prefs.edit().putBoolean(MainMenuActivity.IS_PURCHASED, true).commit();
        main = start(true);
        assertEquals(View.GONE, main.get().findViewById(R.id.adView).getVisibility());
        for (int i = 0; i < 3; i++) {
            visitPlayer(main);
        }
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void reloadEntriesKeepsNumberedDirectoriesWithPlaylistNewestFirst() throws IOException {
        // Only numbered directories holding playlist.xml are listed, newest stamp first: 2021 A,
        // 2020 B, 2019 C.
        album("20200101000000", "B", false);
        album("20210101000000", "A", false);
        album("20190101000000", "C", false);
        File notes = new File(ctx.getFilesDir(), "notes");
        // x's playlist moves into an unnumbered "notes" directory, so neither x nor notes is
        // listed.
        assertTrue(new File(album("20180101000000", "x", false), "playlist.xml").renameTo(new File(mkdir(notes), "playlist.xml")));
        // A numbered directory without playlist.xml and a numbered plain file are both skipped.
        mkdir(new File(ctx.getFilesDir(), "20220101000000_NoPlaylist"));
        Files.write(new File(ctx.getFilesDir(), "20230101000000_file").toPath(), new byte[1]);

        ListView list = listView(start(false).get());
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((ConcatenatedVideoEntry) list.getAdapter().getItem(i)).getTitle());
        }
        assertEquals(Arrays.asList("A", "B", "C"), titles);
    }

    private static File mkdir(File dir) {
        dir.mkdirs();
        return dir;
    }

    @Test
    public void adapterCollapsesSecretRowsUnlessSecretModeIsOn() {
        ConcatenatedVideoEntry secret = new ConcatenatedVideoEntry();
        secret.setIsSecret(true);
        ArrayList<ConcatenatedVideoEntry> entries = new ArrayList<>(Arrays.asList(secret, new ConcatenatedVideoEntry()));
        // The third argument is null, and getView is called directly without an activity.
        ConcatenatedVideoEntryAdapter adapter = new ConcatenatedVideoEntryAdapter(entries, ctx, null);
        LinearLayout parent = new LinearLayout(ctx);
        View hidden = adapter.getView(0, null, parent);
        View plain = adapter.getView(1, null, parent);
        // The collapsed secret row has its hide layout 1 px high and set to GONE.
        assertEquals(1, hidden.findViewById(R.id.main_menu_row_layout_to_hide).getLayoutParams().height);
        assertEquals(View.GONE, hidden.findViewById(R.id.main_menu_row_layout_to_hide).getVisibility());
        assertEquals(View.VISIBLE, plain.findViewById(R.id.main_menu_row_layout_to_hide).getVisibility());

        adapter.setIsShowSecretRows(true);
        // Reusing the collapsed view with secret rows shown restores the 150 dp height, converted
        // with the display density, and shows both the layout and the secret mark.
        View shown = adapter.getView(0, hidden, parent);
        int px = (int) (150 * ctx.getResources().getDisplayMetrics().density);
        assertEquals(px, shown.findViewById(R.id.main_menu_row_layout_to_hide).getLayoutParams().height);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.main_menu_row_layout_to_hide).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.main_menu_row_secret_view).getVisibility());
    }
}
