/*
 * Tests the player's editing actions on an album that starts with three clips lasting 9 s in all,
 * through the player activity and helpers that PlayerRun supplies. Gallery and camera answers are
 * handed back to the player with Robolectric's shadow. Each test then checks the album directory,
 * its playlist, the end-time label, toasts, dialogs or the shared preferences. The first
 * successful addition locks the player's controls and starts the help screen one second later.
 * Skipping that screen keeps it from coming back after later additions.
 */
package com.evvaren.videoalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** Adding, recording, the help screen, a snapshot and a new title, from an album open in the player. */
public class VideoEditingTest extends PlayerRun {

    /**
     * Every view here must be unclickable while the help screen is pending and clickable again
     * once its result returns.
     */
    private static final int[] CONTROLS = {R.id.video_player_add_button, R.id.video_player_record_button,
            R.id.video_player_more_button, R.id.video_player_play_button, R.id.video_player_skip_left_button,
            R.id.video_player_skip_right_button, R.id.video_player_back_layout, R.id.video_player_seek_bar,
            R.id.video_player_video_view};

    /**
     * Gallery clips and songs are written under the external storage's DCIM folder, so the source
     * of a copy sits outside the album directory.
     */
    private final File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");

    /** Taps add and answers as the gallery: the chosen file, or nothing. */
    private void pick(int resultCode, File chosen) {
        player.findViewById(R.id.video_player_add_button).performClick();
        // The intent that the add button started is taken from the shadow's queue, so each call to
        // pick consumes exactly one started activity.
        Intent request = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("video/*", request.getType());
        // The chosen file is offered as a content URI built from its path; a null choice sends no
        // data intent, as a cancelled picker would.
        Intent answer = chosen == null ? null : new Intent().setData(Uri.parse("content://media" + chosen.getPath()));
        shadowOf(player).receiveResult(request, resultCode, answer);
    }

    /** A file of the fourth clip. */
    private File added(String extension) {
        // Index 3 of the playlist is the clip added after the three the album starts with; the
        // extension selects its mp4, xml or jpg sibling of the same base name.
        return new File(album.getDirPath(), playlist(album.getDirPath()).get(3) + extension);
    }

    private Intent startedAfterOneSecond() {
        // Advancing the main looper's clock by 1000 ms runs any post delayed by up to a second; if
        // nothing was started, the next started activity is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return shadowOf(player).getNextStartedActivity();
    }

    @Test
    public void addFromGalleryCopiesTheClipIntoTheAlbum() throws Exception {
        File chosen = clip(dcim, "beach.mp4", 3000);
        pick(Activity.RESULT_OK, chosen);

        assertEquals(4, playlist(album.getDirPath()).size());
        // The copy is renamed to 17 digits plus ".mp4" rather than keeping the gallery name
        // "beach".
        assertTrue(added(".mp4").getName().matches("\\d{17}\\.mp4"));
        assertEquals(read(chosen), read(added(".mp4")));
        assertTrue(added(".xml").exists() && added(".jpg").exists());
        // The 9 s album plus the 3 s gallery clip gives the 00:12 end label.
        assertEquals("00:12", end());
        LinearLayout strip = player.findViewById(R.id.video_player_thumbnail_view);
        // The fourth thumbnail segment must exist and hold at least one frame view before the test
        // goes on.
        until(() -> strip.getChildCount() == 4 && ((ViewGroup) strip.getChildAt(3)).getChildCount() > 0);
        assertEquals(VideoPlayerHelpActivity.class.getName(), startedAfterOneSecond().getComponent().getClassName());
    }

    @Test
    public void aPickedSongOrNoPickAddsNothing() throws Exception {
        // The file count taken before both failed picks must be unchanged after them.
        int files = new File(album.getDirPath()).list().length;
        pick(Activity.RESULT_OK, song(dcim, "song.m4a"));
        assertEquals(player.getString(R.string.video_player_activity_could_not_open_video), ShadowToast.getTextOfLatestToast());
        pick(Activity.RESULT_CANCELED, null);
        assertEquals(player.getString(R.string.video_player_activity_video_was_not_chosen), ShadowToast.getTextOfLatestToast());
        assertEquals(files, new File(album.getDirPath()).list().length);
        assertEquals("00:09", end());
        // After two failed picks no help screen is started, so the help screen follows only a real
        // addition.
        assertNull(startedAfterOneSecond());
    }

    @Test
    public void recordCopiesTheClipAndDeletesTheTemporaryFile() throws Exception {
        player.findViewById(R.id.video_player_record_button).performClick();
        Intent request = shadowOf(player).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.getAction());
        // The camera is told where to write through EXTRA_OUTPUT; the test writes a 4 s clip at
        // that path before answering, as a camera app would.
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File recorded = new File(output.getPath());
        String bytes = read(clip(recorded.getParentFile(), recorded.getName(), 4000));
        shadowOf(player).receiveResult(request, Activity.RESULT_OK, new Intent().setData(output));

        // Once its bytes are in the album, the temporary recording is deleted.
        assertFalse(recorded.exists());
        assertEquals(bytes, read(added(".mp4")));
        assertTrue(added(".xml").exists() && added(".jpg").exists());
        // 9 s plus the 4 s recording gives 00:13.
        assertEquals("00:13", end());
    }

    @Test
    public void helpScreenHoldsTheControlsUntilItReturnsAndSkipTurnsItOff() throws Exception {
        // The first addition locks every control at once, before the help screen has even been
        // started.
        pick(Activity.RESULT_OK, clip(dcim, "a.mp4", 1000));
        for (int id : CONTROLS) {
            assertFalse(player.findViewById(id).isClickable());
        }
        Intent help = startedAfterOneSecond();
        // The help screen is built from the very intent the player started, so its result can be
        // matched to that request.
        Activity helpScreen = Robolectric.buildActivity(VideoPlayerHelpActivity.class, help).setup().get();
        helpScreen.findViewById(R.id.help_skip_button).performClick();
        assertTrue(helpScreen.isFinishing());
        // Skipping only finishes the help screen; the player unlocks its controls once it receives
        // the cancelled result.
        shadowOf(player).receiveResult(help, Activity.RESULT_CANCELED, null);
        for (int id : CONTROLS) {
            assertTrue(player.findViewById(id).isClickable());
        }

        // A second addition grows the playlist to five but starts no help screen, and the add
        // button stays clickable.
        pick(Activity.RESULT_OK, clip(dcim, "b.mp4", 1000));
        assertEquals(5, playlist(album.getDirPath()).size());
        assertNull(startedAfterOneSecond());
        assertTrue(player.findViewById(R.id.video_player_add_button).isClickable());
    }

    @Test
    public void saveSnapshotWritesTheFrameAndInsertsIt() throws Exception {
        menu(R.string.video_player_activity_save_snapshot);

        File[] saved = saved();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d{17}\\.jpeg"));
        // The file begins with the JPEG start-of-image marker, since read returns the bytes as a
        // string.
        assertTrue(read(saved[0]).startsWith("\u00FF\u00D8"));
        // The saved frame is as wide as the video view's texture child.
        assertEquals(video().getChildAt(0).getWidth(), BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        // The first insert recorded by Media carries the values passed to the media store: the
        // file path and the JPEG MIME type.
        ContentValues values = Media.inserts.get(0);
        assertEquals(saved[0].getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(player.getString(R.string.video_player_activity_successfully_saved_snapshot),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Opens the change-title dialog, types the title into its text field, confirms, and idles so
     * the rename and any activity restart run.
     */
    private void rename(String title) {
        menu(R.string.video_player_activity_change_title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void changeTitleRenamesTheAlbumAndTheSavedPositionFollows() throws Exception {
        String oldDir = album.getDirPath();
        rename("Trip");
        // Renaming to the title the album already has (Trip) leaves the directory in place and
        // keeps the same activity.
        assertTrue(new File(oldDir).exists());
        assertSame(player, controller.get());

        int position = drag(0.75f);
        assertTrue(position > 0);
        // Running the lifecycle down and back up makes the player store the dragged position under
        // the key for the old directory.
        controller.pause().stop().restart().start().resume();
        SharedPreferences preferences = player.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        assertEquals(position, preferences.getInt(VideoPlayerActivity.VIDEO_POSITION_KEY + oldDir, -1));
        rename("Beach");

        // Only the title part of the directory name changes, from "_Trip" to "_Beach".
        String newDir = oldDir.replace("_Trip", "_Beach");
        assertFalse(new File(oldDir).exists());
        assertEquals(3, playlist(newDir).size());
        assertEquals("Beach", new ConcatenatedVideoEntry(newDir + "/playlist.xml", new ArrayList<>()).getTitle());
        // The saved position moves from the old directory's key to the new one.
        assertFalse(preferences.contains(VideoPlayerActivity.VIDEO_POSITION_KEY + oldDir));
        assertEquals(position, preferences.getInt(VideoPlayerActivity.VIDEO_POSITION_KEY + newDir, -1));
        // A real rename recreates the player; player is reassigned so the checks below use the new
        // instance.
        assertNotSame(player, player = controller.get());
        assertTrue(textureReleased);
        assertEquals("Beach", text(player.findViewById(R.id.video_player_title_label)));
        // The recreated player resumes at the position that was saved before the rename.
        assertEquals(position, video().getCurrentPosition());
    }

    @Test
    public void aRecordingThatCannotBeCopiedIntoTheAlbumIsKept() throws Exception {
        player.findViewById(R.id.video_player_record_button).performClick();
        Intent request = shadowOf(player).getNextStartedActivity();
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 4 s clip is written under a fixed name in the folder of the camera's output URI.
        File recorded = clip(new File(output.getPath()).getParentFile(), "video_album_temp.mp4", 4000);
        // The album's folder is no longer there to copy into.
        assertTrue(new File(album.getDirPath()).renameTo(new File(album.getDirPath() + "_moved")));
        shadowOf(player).receiveResult(request, Activity.RESULT_OK, new Intent().setData(output));
        // With nowhere to copy to, the recording stays on disk and the album keeps its 9 s length.
        assertTrue(recorded.exists());
        assertEquals("00:09", end());
    }
}
