/*
 * End-to-end tests of VideoPlayerActivity opened from MainMenuActivity on a 320x470 dp screen,
 * with a Trip album of 1 s, 4 s and 3 s clips. Two shadows stand in for the device's
 * MediaExtractor and MediaCodec, and feedDecoder registers an AVC decoder that copies input to
 * output. Each test taps the album's row, hands the texture view a surface, and alternates
 * main-looper idling with real sleeps so the decode threads and the UI both move forward. Timeline
 * checks compare the seek bar, the start-time label and the video's own position, and the player
 * activity is closed after every test.
 */
package com.evvaren.videoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The player's jobs, run from the main menu as a user runs them, on an album of 1 s, 4 s and 3 s clips. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoPlayerActivityTest.FramedExtractor.class, VideoPlayerActivityTest.DeviceCodec.class}, qualifiers = "w320dp-h470dp")
public class VideoPlayerActivityTest {

    /** The device's extractor: one sync frame every 100 ms of the track, so decoding has times to seek to. */
    @Implements(MediaExtractor.class)
    public static class FramedExtractor extends ShadowMediaExtractor {
        /**
         * The current sample time in microseconds; it starts at 0 and moves only by advance or
         * seekTo.
         */
        private long timeUs;

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Once the clock reaches the track's duration the extractor reports end of stream
            // (-1); before that every sample is a single byte.
            if (timeUs >= getTrackFormat(0).getLong(MediaFormat.KEY_DURATION)) return -1;
            buffer.put((byte) 1);
            return 1;
        }

        @Implementation
        protected boolean advance() {
            // Each sample lasts 100 ms, and advance always returns true, so the end is signalled
            // only by readSampleData.
            timeUs += 100_000;
            return true;
        }

        @Implementation
        protected long getSampleTime() {
            return timeUs;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Seeks round down to a 100 ms boundary, whatever the mode: 1 234 567 us becomes 1 200
            // 000 us.
            this.timeUs = timeUs / 100_000 * 100_000;
        }
    }

    /** The device's decoder: its native waits do not answer Java interrupts, which the player sends to wake its sleeps. */
    @Implements(MediaCodec.class)
    public static class DeviceCodec extends ShadowMediaCodec {
        @Implementation
        protected int native_dequeueInputBuffer(long timeoutUs) {
            // The interrupt flag is cleared before the wait, so the wait runs its full timeout,
            // and set again after it, so the player's thread still sees the interrupt.
            boolean interrupted = Thread.interrupted();
            int index = super.native_dequeueInputBuffer(timeoutUs);
            if (interrupted) Thread.currentThread().interrupt();
            return index;
        }

        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            boolean interrupted = Thread.interrupted();
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (interrupted) Thread.currentThread().interrupt();
            return index;
        }
    }

    static void feedDecoder() {
        TestMedia.install();
        // The decoder for "video/avc" copies each input buffer into its output buffer.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(16, 16, (in, out) -> out.put(in)));
    }

    private ShadowLooper looper;
    private ConcatenatedVideoEntry trip;
    private MainMenuActivity menu;
    private ActivityController<VideoPlayerActivity> player;
    private VideoPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        feedDecoder();
        looper = shadowOf(Looper.getMainLooper());
        // The counter is static, so it is reset here; otherwise a visit counted in one test would
        // leak into the next, and the back test expects exactly 1.
        MainMenuActivity.intertitialCounter = 0;
        // A returning user: the tutorial and the main menu's hide hint are behind them.
        prefs().edit().putBoolean("is_tutorial_seen", true).putBoolean("is_show_secret_hide_popup", false).commit();
        // Builds the 8 s Trip album in the app's storage before any main menu is created, so the
        // menu lists it.
        trip = TestMedia.makeAlbum(RuntimeEnvironment.getApplication(), "Trip", 1000, 4000, 3000);
    }

    @After
    public void leave() {
        // Closing destroys the player, so a later open starts a fresh activity.
        if (player != null) player.close();
        player = null;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
    }

    private Intent startedPlayer() {
        // Pops the intent the main menu started and checks that it targets the player.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private VideoPlayerActivity launch(Intent intent) {
        player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        return activity = player.get();
    }

    /** Taps the album's row on a fresh main menu, opens the player and hands its video view a surface. */
    private VideoPlayerActivity open(String title) throws Exception {
        leave();
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ListView rows = menu.findViewById(R.id.main_menu_list_view);
        int row = 0;
        while (!((ConcatenatedVideoEntry) rows.getItemAtPosition(row)).getTitle().equals(title)) row++;
        shadowOf(rows).performItemClick(row);
        launch(startedPlayer());
        ((TextureView) video().getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        // A condition that is always true runs exactly one idle, sleep, idle round.
        waitFor(() -> true);
        return activity;
    }

    private FlickableVideoView video() {
        return activity.findViewById(R.id.video_player_video_view);
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.video_player_seek_bar);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private static String time(int ms) {
        // Formats as mm:ss, with seconds truncated: 5001 gives "00:05" and 1500 gives "00:01".
        return String.format("%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /** Runs the main looper while the decode threads work, until the condition holds (at most 10 s). */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // 1000 rounds of 10 ms give roughly a 10 s limit. Idling before and after each sleep runs
        // whatever the decode threads posted meanwhile, before the condition is checked.
        for (int i = 0; i < 1000; i++) {
            looper.idle();
            Thread.sleep(10);
            looper.idle();
            if (condition.getAsBoolean()) return;
        }
        // The failure message reports the seek bar, the start label and the video's position, so a
        // timeout shows where the timeline stopped.
        throw new AssertionError("timed out at " + seekBar().getProgress() + " " + text(R.id.video_player_text_view_start_time)
                + " " + video().getCurrentPosition());
    }

    /** Waits until the timeline shows ms: seek bar, start label and the video's clock. */
    private void waitForTimeline(int ms) throws Exception {
        waitFor(() -> seekBar().getProgress() == ms && text(R.id.video_player_text_view_start_time).equals(time(ms))
                && video().getCurrentPosition() == ms);
    }

    private int dragSeekBar(float fraction) throws Exception {
        SeekBar bar = seekBar();
        long t = SystemClock.uptimeMillis();
        // The press starts a tenth of the width short of the target and slides onto it; the
        // progress read after the lift is the target the player must reach.
        send(bar, t, MotionEvent.ACTION_DOWN, bar.getWidth() * (fraction - 0.1f), 10);
        send(bar, t + 20, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction, 10);
        send(bar, t + 40, MotionEvent.ACTION_UP, bar.getWidth() * fraction, 10);
        int target = bar.getProgress();
        waitForTimeline(target);
        return target;
    }

    /** Dispatches a touch with pointers at the (x, y) pairs, then runs what a device runs before the next event. */
    private void send(View view, long t, int action, float... xy) {
        // Each (x, y) pair becomes one pointer, with ids 0 to n-1 in order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both t; meta state, button state, device, edge flags,
        // source and flags are 0, and both precisions are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        looper.idle();
    }

    private void tap(View view, float x) {
        long t = SystemClock.uptimeMillis();
        send(view, t, MotionEvent.ACTION_DOWN, x, 200);
        send(view, t + 50, MotionEvent.ACTION_UP, x, 200);
        // Runs 100 ms of looper time after the lift, so a following tap falls later than this one.
        looper.idleFor(Duration.ofMillis(100));
    }

    private int playButtonImage() {
        // The resource the button's drawable was created from tells the play image from the pause
        // image.
        return shadowOf(((ImageButton) activity.findViewById(R.id.video_player_play_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playRunsTheClipsAsOneTimelineUntilPaused() throws Exception {
        open("Trip");
        // The clips add up to 1 + 4 + 3 = 8 s, so the end label is 00:08 and the seek bar's max is
        // 8000.
        assertEquals("00:08", text(R.id.video_player_text_view_end_time));
        assertEquals(8000, seekBar().getMax());

        click(R.id.video_player_play_button);
        assertEquals(R.drawable.pause_btn_state, playButtonImage());
        // The clock runs with the device's time; the first clip (1 s) ends and the second follows.
        for (int i = 0; i < 100 && seekBar().getProgress() < 1500; i++) {
            looper.idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            looper.idle();
        }
        int progress = seekBar().getProgress();
        // By 1500 ms playback is past the first clip's end at 1000 ms and still inside the second
        // clip, which runs from 1000 to 5000.
        assertTrue(progress >= 1500 && progress < 5000);
        assertEquals(1, video().getVideoIndex());
        assertEquals(time(progress), text(R.id.video_player_text_view_start_time));

        click(R.id.video_player_play_button);
        assertEquals(R.drawable.play_btn_state, playButtonImage());
        waitFor(() -> true);
        // After pausing, 2 s of looper time must not move the video's position.
        int paused = video().getCurrentPosition();
        looper.idleFor(Duration.ofSeconds(2));
        waitFor(() -> true);
        assertEquals(paused, video().getCurrentPosition());
        assertFalse(video().isPlaying());
    }

    @Test
    public void seekBarAndSkipButtonsMoveThroughTheClips() throws Exception {
        open("Trip");
        // Dragging to 0.6 of the bar lands between 4000 and 5000, inside the second clip.
        int target = dragSeekBar(0.6f);
        assertTrue(target > 4000 && target < 5000);
        assertEquals(1, video().getVideoIndex());

        // 3.5 s into the 4 s clip: skip left restarts it; in its first 3 s: the previous clip.
        click(R.id.video_player_skip_left_button);
        // Clips start at 0, 1000 and 5000 ms, and a skip lands 1 ms into a clip: 1001 for the
        // second clip and 1 for the first.
        waitForTimeline(1001);
        click(R.id.video_player_skip_left_button);
        waitForTimeline(1);
        assertEquals(0, video().getVideoIndex());
        click(R.id.video_player_skip_right_button);
        waitForTimeline(1001);
        click(R.id.video_player_skip_right_button);
        waitForTimeline(5001);
        // On the last clip skip right changes nothing: the position stays at 5001 and the index at
        // 2.
        click(R.id.video_player_skip_right_button);
        waitFor(() -> true);
        assertEquals(5001, video().getCurrentPosition());
        assertEquals(2, video().getVideoIndex());

        TestMedia.makeAlbum(RuntimeEnvironment.getApplication(), "Solo", 5000);
        open("Solo");
        // With one clip, skip left followed by skip right leaves both the video and the seek bar
        // at the dragged position.
        int solo = dragSeekBar(0.8f);
        click(R.id.video_player_skip_left_button);
        click(R.id.video_player_skip_right_button);
        waitFor(() -> true);
        assertEquals(solo, video().getCurrentPosition());
        assertEquals(solo, seekBar().getProgress());
    }

    @Test
    public void touchOnTheVideoSeeksFlicksZoomsAndTogglesTheControls() throws Exception {
        open("Trip");
        FlickableVideoView video = video();
        View texture = video.getChildAt(0);
        View controls = activity.findViewById(R.id.video_player_layout_to_hide);

        // A single tap, followed by 300 ms of waiting, hides the controls; a second single tap
        // shows them again.
        tap(video, 160);
        looper.idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, controls.getVisibility());
        tap(video, 160);
        looper.idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, controls.getVisibility());

        // Two quick taps zoom the texture to 2x, and two more return it to 1x; the controls stay
        // visible, so double taps do not toggle them.
        tap(video, 200);
        tap(video, 200);
        looper.idleFor(Duration.ofMillis(600));
        assertEquals(2f, texture.getScaleX(), 0f);
        tap(video, 200);
        tap(video, 200);
        looper.idleFor(Duration.ofMillis(600));
        assertEquals(1f, texture.getScaleX(), 0f);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // Pinch from 40 px apart: to 320 px is 8x, held at 4x; to 20 px is 0.5x; to 4 px stays 0.5x.
        long t = SystemClock.uptimeMillis();
        send(video, t, MotionEvent.ACTION_DOWN, 140, 200);
        // The 1 << 8 puts pointer index 1 into the action's pointer-index bits, marking the second
        // finger going down.
        send(video, t, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 140, 200, 180, 200);
        send(video, t + 10, MotionEvent.ACTION_MOVE, 0, 200, 320, 200);
        assertEquals(4f, texture.getScaleX(), 0f);
        send(video, t + 20, MotionEvent.ACTION_MOVE, 150, 200, 170, 200);
        assertEquals(0.5f, texture.getScaleX(), 0f);
        send(video, t + 30, MotionEvent.ACTION_MOVE, 158, 200, 162, 200);
        assertEquals(0.5f, texture.getScaleX(), 0f);
        send(video, t + 40, MotionEvent.ACTION_POINTER_UP | 1 << 8, 158, 200, 162, 200);
        send(video, t + 50, MotionEvent.ACTION_UP, 158, 200);

        // A drag seeks 3 ms per dp moved; once lifted, the finger's speed carries the seek on.
        click(R.id.video_player_skip_right_button);
        waitForTimeline(1001);
        float density = activity.getResources().getDisplayMetrics().density;
        t = SystemClock.uptimeMillis();
        send(video, t, MotionEvent.ACTION_DOWN, 100, 200);
        send(video, t + 30, MotionEvent.ACTION_MOVE, 150, 200);
        // The first 50 px move seeks 50 / density dp at 3 ms each: at density 2, 75 ms, giving
        // 1076.
        waitForTimeline(1001 + (int) (50 * 3.0 / density));
        send(video, t + 60, MotionEvent.ACTION_MOVE, 160, 200);
        // The finger keeps moving 10 px per 30 ms up to the lift, which gives the release its
        // speed.
        send(video, t + 90, MotionEvent.ACTION_UP, 170, 200);
        int lifted = video.getCurrentPosition();
        // still[0] counts the rounds in a row in which the position did not change, and still[1]
        // holds the last position seen; 30 still rounds (about 300 ms) mean the fling has stopped.
        int[] still = {0, lifted};
        waitFor(() -> {
            still[0] = still[1] == video.getCurrentPosition() ? still[0] + 1 : 0;
            still[1] = video.getCurrentPosition();
            return still[0] == 30;
        });
        // The fling carried the position past where the finger lifted, and the seek bar and start
        // label catch up to where it stopped.
        assertTrue(still[1] > lifted);
        waitForTimeline(still[1]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbnailStripHasASegmentPerClipFilledWithItsFrames() throws Exception {
        open("Trip");
        // The window gains focus before the strip is read.
        player.windowFocusChanged(true);
        LinearLayout strip = activity.findViewById(R.id.video_player_thumbnail_view);
        assertEquals(304, strip.getWidth());
        // Segment widths follow clip length on the 304 px strip: 304 x 1/8 = 38, 304 x 4/8 = 152,
        // and 304 x 3/8 = 114.
        int[] widths = {38, 152, 114};
        // One frame is taken per whole second of each clip, starting at 0.
        int[][] frameTimes = {{0}, {0, 1000, 2000, 3000}, {0, 1000, 2000}};
        waitFor(() -> strip.getChildCount() == 3 && ((LinearLayout) strip.getChildAt(2)).getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            LinearLayout segment = (LinearLayout) strip.getChildAt(i);
            assertEquals(widths[i], segment.getLayoutParams().width);
            assertEquals(frameTimes[i].length, segment.getChildCount());
            for (int j = 0; j < frameTimes[i].length; j++) {
                ImageView image = (ImageView) segment.getChildAt(j);
                // Frames split their segment evenly: 152 / 4 = 38 and 114 / 3 = 38.
                assertEquals(widths[i] / frameTimes[i].length, image.getLayoutParams().width);
                // TestMedia paints the frame at t ms with red t / 100.
                int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
                assertEquals(frameTimes[i][j] / 100, Color.red(pixel));
            }
        }
    }

    @Test
    public void positionIsSavedOnLeavingAndRestoredOnTheNextOpening() throws Exception {
        open("Trip");
        int target = dragSeekBar(0.6f);
        // The back control saves the position under "video_player_video_position" followed by the
        // album's directory path.
        click(R.id.video_player_back_layout);
        leave();
        String key = "video_player_video_position" + trip.getDirPath();
        assertEquals(target, prefs().getInt(key, -1));

        open("Trip");
        // Reopening the album resumes at the saved point, inside the second clip.
        waitForTimeline(target);
        assertEquals(1, video().getVideoIndex());

        // A saved position past the album's duration starts the album at 0.
        leave();
        prefs().edit().putInt(key, 9000).commit();
        open("Trip");
        waitForTimeline(0);
        assertEquals(0, video().getVideoIndex());
    }

    @Test
    public void emptyAlbumShowsTheAddVideoHintUntilTurnedOff() {
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The main menu's add button opens the player on a new album with no clips.
        menu.findViewById(R.id.main_menu_add_button).performClick();
        launch(startedPlayer());
        // Window focus is what brings up the add-video hint.
        player.windowFocusChanged(true);

        PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(hint.isShowing());
        View anchor = activity.findViewById(R.id.video_player_video_uppload_layout);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) hint.getContentView().getRootView().getLayoutParams();
        // The hint's window sits right below the upload area: the anchor's top on screen plus its
        // height.
        assertEquals(location[1] + anchor.getHeight(), params.y);
        // With no clips, play, both skips and the more button are disabled.
        for (int id : new int[] {R.id.video_player_play_button, R.id.video_player_skip_left_button,
                R.id.video_player_skip_right_button, R.id.video_player_more_button}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }

        // The hint's own button closes it, and a later loss and regain of focus does not show it
        // again.
        hint.getContentView().findViewById(R.id.video_player_popup_layout_image_button).performClick();
        assertFalse(hint.isShowing());
        player.windowFocusChanged(false).windowFocusChanged(true);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void backDeletesANewAlbumLeftEmptyAndCountsTheVisit() {
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.main_menu_add_button).performClick();
        Intent intent = startedPlayer();
        // The album travels in the intent as the serializable "video" extra; its folder already
        // exists before the player starts.
        File dir = new File(((ConcatenatedVideoEntry) intent.getSerializableExtra("video")).getDirPath());
        assertTrue(dir.isDirectory());
        launch(intent);

        // Backing out of an album still empty finishes the player, deletes the folder and counts
        // one visit.
        click(R.id.video_player_back_layout);
        assertTrue(activity.isFinishing());
        assertFalse(dir.exists());
        assertEquals(1, MainMenuActivity.intertitialCounter);
        leave();
        // After the cancelled result the menu lists only the Trip album made in setUp.
        shadowOf(menu).receiveResult(intent, VideoPlayerActivity.RESULT_CANCELED, null);
        assertEquals(1, ((ListView) menu.findViewById(R.id.main_menu_list_view)).getCount());
    }
}
