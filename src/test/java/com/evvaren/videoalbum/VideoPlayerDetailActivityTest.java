/*
 * Drives VideoPlayerDetailActivity under Robolectric, opened from the player activity's more menu,
 * to check copying chosen clips into the gallery and choosing and deleting them. Each test starts
 * with open, which catches the intent the player started, builds the detail activity from it and
 * taps grid cells. confirm presses the detail button and answers the confirmation that follows,
 * and back finishes the screen and hands its result to the player. The fields request, detail,
 * screen and grid hold the current detail screen, so open must run before tap, confirm, chosen or
 * back. The album, player and the helpers used here come from PlayerRun.
 */
package com.evvaren.videoalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.*;

/** Copying clips to the gallery and choosing and deleting them, through VideoPlayerDetailActivity. */
public class VideoPlayerDetailActivityTest extends PlayerRun {

    /**
     * The intent the player started; back answers this same intent, so the player matches the
     * result to its own request.
     */
    private Intent request;
    /**
     * Kept so back can pause, stop and destroy the detail screen before the player gets its
     * result.
     */
    private ActivityController<VideoPlayerDetailActivity> detail;
    private VideoPlayerDetailActivity screen;
    private GridView grid;

    /** Opens the detail screen from the player's more menu and taps the given cells. */
    private void open(int menuItem, int... cells) {
        menu(menuItem);
        // The menu item's action only queues the start; the queued intent is taken here and the
        // detail activity is built from it by hand.
        request = shadowOf(player).getNextStartedActivity();
        // setup() runs the detail activity through create, start and resume, so its grid exists
        // before it is looked up.
        detail = Robolectric.buildActivity(VideoPlayerDetailActivity.class, sent(request)).setup();
        idle();
        screen = detail.get();
        grid = screen.findViewById(R.id.video_player_video_detail_grid_view);
        tap(cells);
    }

    private void tap(int... cells) {
        for (int cell : cells) {
            // Each cell index is used both as the position and as the id, and must be a laid-out
            // child of the grid; these tests use indexes 0 to 2 of a three-clip grid.
            grid.performItemClick(grid.getChildAt(cell), cell, cell);
        }
    }

    /** Taps the copy or delete button and answers the confirmation; returns its message. */
    private String confirm(int button) {
        screen.findViewById(R.id.video_player_video_detail_detail_button).performClick();
        // The detail button opens a confirmation, and it is the latest alert dialog at this point,
        // so its button is pressed directly.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Lets the work the answer started run before the dialog's message is read.
        idle();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Goes back to the player with the detail screen's result; returns its code. */
    private int back() {
        // Pressing back sets the detail screen's result, so the code and intent are read only
        // after this call.
        screen.onBackPressed();
        int code = shadowOf(screen).getResultCode();
        Intent data = shadowOf(screen).getResultIntent();
        // The detail screen is torn down before the player receives the result, in the order the
        // activity stack follows.
        detail.pause().stop().destroy();
        // An absent result intent stays null; otherwise it goes through sent, as the request did
        // when the detail screen was built.
        shadowOf(player).receiveResult(request, code, data == null ? null : sent(data));
        idle();
        return code;
    }

    private String chosen() {
        return text(screen.findViewById(R.id.video_player_video_detail_text_view));
    }

    private String clip(int i) throws Exception {
        // The bytes of the i-th playlist clip, which are compared against gallery copies and
        // reread files.
        return read(new File(album.getPlaylist().get(i).getFilePath()));
    }

    @Test
    public void copyToGalleryCopiesTheChosenClips() throws Exception {
        open(R.string.video_player_activity_copy_to_gallery);
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            View cell = grid.getChildAt(i);
            VideoEntry entry = album.getPlaylist().get(i);
            assertEquals("00:0" + (i + 2), text(cell.findViewById(R.id.video_player_video_detail_grid_duration_text_view)));
            assertEquals(entry.getFileName(), text(cell.findViewById(R.id.video_player_video_detail_name_text_view)));
            assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(entry.getCapturedDate()),
                    text(cell.findViewById(R.id.video_player_video_detail_date_text_view)));
            // The size is the file's byte length in megabytes to two decimals; for example,
            // 1048576 bytes would show as 1.00MB.
            assertEquals(String.format("%.2fMB", new File(entry.getFilePath()).length() / 1048576f),
                    text(cell.findViewById(R.id.video_player_video_detail_size_text_view)));
            assertNotNull(((ImageView) cell.findViewById(R.id.video_player_video_detail_grid_thumbnail_view)).getDrawable());
        }
        tap(0, 2);
        assertEquals("2 videos chosen", chosen());
        assertTrue(screen.findViewById(R.id.video_player_video_detail_detail_button).isEnabled());

        assertEquals(screen.getString(R.string.video_player_detail_activity_copy_to_gallery_chosen_video_confirmation_several_files),
                confirm(DialogInterface.BUTTON_POSITIVE));
        // The progress dialog is searched for among all shown dialogs, since the latest alert
        // dialog may already be the completion dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
        // The progress maximum is the number of chosen clips, two here.
        assertEquals(2, progress.getMax());
        // Copying finishes in the background, so the test waits until the progress dialog has
        // closed and both gallery inserts are recorded.
        until(() -> !progress.isShowing() && Media.inserts.size() == 2);
        assertEquals(2, progress.getProgress());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.video_player_detail_activity_copying_completed), shadowOf(done).getTitle());
        assertEquals(screen.getString(R.string.video_player_detail_activity_successfully_copied_several_files), shadowOf(done).getMessage());
        File[] copies = saved();
        assertEquals(2, copies.length);
        // The expected order pairs the first saved copy with clip 2 and the second with clip 0.
        assertEquals(clip(2), read(copies[0]));
        assertEquals(clip(0), read(copies[1]));
        for (int i = 0; i < 2; i++) {
            assertEquals(copies[i].getPath(), Media.inserts.get(i).getAsString(MediaStore.Video.Media.DATA));
            assertEquals("video/mp4", Media.inserts.get(i).getAsString(MediaStore.Video.Media.MIME_TYPE));
        }
        // Copying leaves the album unchanged, so going back gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, back());
    }

    @Test
    public void chooseAndDeleteReturnsTheChangedAlbum() throws Exception {
        drag(0.8f);
        assertEquals(2, video().getVideoIndex());
        int position = video().getCurrentPlayerPosition();
        assertTrue(position > 0);
        open(R.string.video_player_activity_choose_and_delete, 0);
        VideoEntry first = album.getPlaylist().get(0);
        assertEquals(screen.getString(R.string.video_player_detail_activity_delete_chosen_video_confirmation_one_file),
                confirm(DialogInterface.BUTTON_POSITIVE));

        // Deleting a clip removes its .mp4, .xml and .jpg files together.
        for (String extension : new String[] {".mp4", ".xml", ".jpg"}) {
            assertFalse(new File(album.getDirPath(), first.getBaseName() + extension).exists());
        }
        assertEquals(Arrays.asList(album.getPlaylist().get(1).getBaseName(), album.getPlaylist().get(2).getBaseName()),
                playlist(album.getDirPath()));
        assertEquals(2, grid.getCount());
        // After a delete the selection is cleared, and the grid holds only the two remaining
        // clips.
        assertEquals("0 videos chosen", chosen());
        assertEquals(Activity.RESULT_OK, back());
        assertEquals(1, video().getVideoIndex());
        assertEquals(position, video().getCurrentPlayerPosition());
        // The end time matches the two remaining clips' lengths: 3 s + 4 s = 00:07.
        assertEquals("00:07", end());
    }

    @Test
    public void playerRestartsAtTheFirstClipWhenTheCurrentIsDeletedAndEmptiesWhenAllAre() throws Exception {
        drag(0.4f);
        assertEquals(1, video().getVideoIndex());
        open(R.string.video_player_activity_choose_and_delete, 1, 2);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, back());
        assertEquals(0, video().getVideoIndex());
        assertEquals(0, video().getCurrentPlayerPosition());
        assertEquals("00:02", end());

        open(R.string.video_player_activity_choose_and_delete, 0);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, back());
        assertEquals(Collections.emptyList(), playlist(album.getDirPath()));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.video_player_video_view).getVisibility());
        assertEquals("00:00", text(player.findViewById(R.id.video_player_text_view_start_time)));
        assertEquals("00:00", end());
        assertFalse(player.findViewById(R.id.video_player_more_button).isEnabled());
    }

    @Test
    public void selectionCountFollowsTapsAndNothingDeletedReturnsCanceled() throws Exception {
        open(R.string.video_player_activity_choose_and_delete, 1);
        View button = screen.findViewById(R.id.video_player_video_detail_detail_button);
        assertEquals("1 videos chosen", chosen());
        tap(1);
        assertEquals("0 videos chosen", chosen());
        assertFalse(button.isEnabled());
        tap(0, 2);
        assertEquals("2 videos chosen", chosen());
        assertTrue(button.isEnabled());
        assertEquals(screen.getString(R.string.video_player_detail_activity_delete_chosen_video_confirmation_several_files),
                confirm(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(3, playlist(album.getDirPath()).size());
        assertEquals(Activity.RESULT_CANCELED, back());
        assertNull(shadowOf(screen).getResultIntent().getExtras());
        // All three clips remain, so the end time is still 2 s + 3 s + 4 s = 00:09.
        assertEquals("00:09", end());
    }

    @Test
    public void videoEntrySaveIsReadBackAndDeleteTakesOnlyItsOwnFiles() throws Exception {
        VideoEntry entry = album.getPlaylist().get(1);
        File xml = new File(album.getDirPath(), entry.getBaseName() + ".xml");
        assertTrue(xml.delete());
        assertTrue(entry.save());
        VideoEntry read = new VideoEntry(xml.getPath());
        assertEquals(entry.getBaseName(), read.getBaseName());
        assertEquals(entry.getFileName(), read.getFileName());
        assertEquals(entry.getCapturedDate(), read.getCapturedDate());
        assertEquals(entry.getFileSize(), read.getFileSize());
        assertEquals(3000, read.getDuration());

        // The directory listing taken before delete, minus the listing after it, must be exactly
        // the clip's three files.
        Set<String> files = new HashSet<>(Arrays.asList(new File(album.getDirPath()).list()));
        entry.delete();
        files.removeAll(Arrays.asList(new File(album.getDirPath()).list()));
        assertEquals(new HashSet<>(Arrays.asList(entry.getFileName(), entry.getBaseName() + ".xml", entry.getBaseName() + ".jpg")), files);
        // Seven names remain in the directory after these three are removed.
        assertEquals(7, new File(album.getDirPath()).list().length);
    }

    @Test
    public void copyGivesEveryClipItsOwnFile() throws Exception {
        open(R.string.video_player_activity_copy_to_gallery, 0, 1, 2);
        for (int round = 1; round <= 4; round++) {
            // The running count of inserts after each round: 3, 6, 9, then 12.
            int total = 3 * round;
            confirm(DialogInterface.BUTTON_POSITIVE);
            // A round is done once the inserts reach the total and the latest alert dialog is no
            // longer the progress dialog, so the next confirm opens a fresh confirmation.
            until(() -> Media.inserts.size() == total
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        }
        List<String> contents = new ArrayList<>();
        for (File copy : saved()) {
            assertTrue(copy.getName().matches("\\d{17}\\.mp4"));
            contents.add(read(copy));
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(4, Collections.frequency(contents, clip(i)));
        }
    }

    @Test
    public void aCopyThatCannotBeWrittenIsToldAndTheCopyingEnds() throws Exception {
        // A file stands where the gallery folder would be made.
        File folder = new File(Environment.getExternalStorageDirectory(), player.getString(R.string.app_name));
        // The parent directory must exist and the blocking file must be newly made, or the test
        // would not block the folder.
        assertTrue(folder.getParentFile().isDirectory() && folder.createNewFile());
        open(R.string.video_player_activity_copy_to_gallery, 0, 2);
        confirm(DialogInterface.BUTTON_POSITIVE);
        until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(Not a directory)"));
        assertTrue(Media.inserts.isEmpty());
    }
}
