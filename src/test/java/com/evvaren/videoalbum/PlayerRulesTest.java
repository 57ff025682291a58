/*
 * Checks the rules the player code rests on, using Robolectric with the extractor and codec
 * shadows from VideoPlayerActivityTest. It covers how an album's timeline maps times to clips, how
 * the extractor player queues seeks and runs its clock, that the view moves to the next clip and
 * takes calls on an empty album, that a non-looping player replays after its end, that a
 * sound-only file starts no decode thread, and how the thumbnail strip is split. Each test builds
 * its media with TestMedia, drives the code, then idles the main looper so posted callbacks run.
 * Work on the decode threads is awaited by polling with real sleeps between idles.
 */
package com.evvaren.videoalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The rules the player's jobs rest on: timeline edges, seek queueing and clock, thumbnail widths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoPlayerActivityTest.FramedExtractor.class, VideoPlayerActivityTest.DeviceCodec.class})
public class PlayerRulesTest {

    // Application context; clips and albums are written under its files dir.
    private Context context;
    // Shadow of the main looper; idling it runs what the player and view post to the main thread,
    // and idleFor also advances their clock.
    private ShadowLooper looper;

    @Before
    public void setUp() {
        // Runs before any player or view is made in each test.
        VideoPlayerActivityTest.feedDecoder();
        context = RuntimeEnvironment.getApplication();
        looper = shadowOf(Looper.getMainLooper());
    }

    // Polls up to 1000 times, 10 ms apart (about 10 s): the sleep lets background threads progress
    // and the idle delivers their posted results. The final assert fails the test if the condition
    // never came true.
    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            looper.idle();
        }
        assertEquals(true, condition.getAsBoolean());
    }

    @Test
    public void timelineGivesEachClipEdgeToTheClipItEnds() throws Exception {
        // Clips of 1000, 4000 and 3000 ms give a timeline of 0 to 8000 with clip offsets 0, 1000
        // and 5000.
        ConcatenatedVideoEntry album = TestMedia.makeAlbum(context, "Edges", 1000, 4000, 3000);
        // Pairs of timeline time and expected clip index: 1000 falls in clip 0 and 1001 in clip 1,
        // and 8001, past the end, gives 0.
        long[][] indexAt = {{0, 0}, {1000, 0}, {1001, 1}, {5000, 1}, {5001, 2}, {8000, 2}, {8001, 0}};
        for (long[] pair : indexAt) {
            assertEquals(pair[1], album.getVideoIndex(pair[0]));
        }

        FlickableVideoView view = new FlickableVideoView(context, null);
        // A one-element array so the listener lambda can write the last reported time.
        int[] shown = {-1};
        view.setOnProgressListener((ms, length) -> shown[0] = (int) ms);
        view.setConcatenatedVideoEntry(album);
        // The view's first child is its TextureView; after onResume, handing it a surface as
        // drawing would lets it report progress from 0.
        view.onResume();
        ((TextureView) view.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        waitFor(() -> shown[0] == 0);
        assertEquals(8000, view.getContentsDuration());
        // Each seek lands in its clip at the timeline time less the clip's offset (0, 1000, 5000),
        // and shows its frame there, unless it is after the clip's last frame (they come every 100 ms).
        int[][] seeks = {{1000, 0, 1000, 0}, {1001, 1, 1, 1}, {4850, 1, 3850, 1}, {5001, 2, 1, 1}, {7999, 2, 2999, 0}};
        // Each row is the timeline target, the expected clip index, the position inside that clip,
        // and whether the progress listener must report the target, e.g. 4850 − 1000 = 3850 in
        // clip 1.
        for (int[] seek : seeks) {
            view.setPosition(seek[0]);
            // The progress wait is skipped for rows whose last column is 0, since no frame is
            // reported there.
            waitFor(() -> view.getCurrentPosition() == seek[0] && (seek[3] == 0 || shown[0] == seek[0]));
            assertEquals(seek[1], view.getVideoIndex());
            assertEquals(seek[2], view.getCurrentPlayerPosition());
        }
        // Clip 1 starts at 1000 on the timeline, so 500 into it reads as 1500.
        view.setVideoPosition(1, 500);
        waitFor(() -> shown[0] == 1500 && view.getCurrentPosition() == 1500);
        view.onDestroy();
    }

    @Test
    public void extractorPlayerQueuesSeeksAndRunsItsClockAtItsSpeedUpToTheDuration() throws Exception {
        // A 3000 ms clip whose track and frames are fed to the shadows.
        File clip = TestMedia.writeClip(new File(context.getFilesDir(), "clip.mp4"), 3000);
        VideoPlayerUsingMediaExtractor player = new VideoPlayerUsingMediaExtractor();
        int[] reported = {-1};
        player.setListener(new VideoPlayer.Listener() {
            public void onCompletion() {
            }

            public void onProgress(int position, int duration) {
                reported[0] = position;
            }

            public void onPrepared() {
            }
        });
        player.setFilePath(clip.getPath());
        player.prepare();
        assertEquals(3000, player.getDuration());

        // At speed 2, 400 ms of looper time moves the clock 800 ms.
        player.setPlaySpeed(2);
        player.play();
        looper.idleFor(Duration.ofMillis(400));
        assertEquals(800, player.getCurrentPosition());
        player.pause();
        // While paused the clock holds at 800 despite a second of looper time.
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(800, player.getCurrentPosition());
        player.setPlaySpeed(0.5f);
        player.play();
        // At speed 0.5, 1000 ms adds 500: 800 + 500 = 1300.
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(1300, player.getCurrentPosition());
        // Ten more seconds would overrun, but the clock stops at the 3000 ms duration.
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(3000, player.getCurrentPosition());
        player.pause();

        // No decode thread yet, so the first seek stays under way: the next one waits behind it,
        // while a new video's seek replaces both.
        player.seekTo(1000, 0, false);
        player.seekTo(2000, 0, false);
        // The second seek waits behind the first, so the position still reads the first target.
        assertEquals(1000, player.getCurrentPosition());
        player.seekTo(500, 0, true);
        // After the new-video seek to 500, this 1500 seek queues behind it.
        player.seekTo(1500, 0, false);
        assertEquals(500, player.getCurrentPosition());
        // Given a surface, the decode thread ends the seek under way at its frame, then takes the waiting one.
        Surface surface = new Surface(new SurfaceTexture(0));
        player.setSurface(surface);
        // A report of 1500 shows the decode thread finished the 500 seek before taking the queued
        // one.
        waitFor(() -> reported[0] == 1500);
        assertEquals(1500, player.getCurrentPosition());
        player.release();
        surface.release();
    }

    @Test
    public void viewGoesOnToTheNextClipWithoutAPlayingListenerAndTakesCallsWithNoClip() throws Exception {
        // An album with no clips; setting speed, playing and pausing must not throw.
        FlickableVideoView empty = new FlickableVideoView(context, null);
        empty.setConcatenatedVideoEntry(new ConcatenatedVideoEntry());
        empty.setSpeed(CustomVideoView.PlayBackSpeed.HALF);
        empty.play();
        empty.onPause();

        FlickableVideoView view = new FlickableVideoView(context, null);
        // Two 500 ms clips, so timeline 700 lies 200 ms into the second.
        view.setConcatenatedVideoEntry(TestMedia.makeAlbum(context, "Two", 500, 500));
        view.onResume();
        ((TextureView) view.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        view.play();
        // At most 50 rounds of 100 ms looper time, each with a real sleep so the decode thread
        // keeps pace.
        for (int i = 0; i < 50 && view.getCurrentPosition() < 700; i++) {
            looper.idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // No playing listener was set, yet the view has gone on to clip 1 and still plays.
        assertEquals(1, view.getVideoIndex());
        assertEquals(true, view.isPlaying());
        view.onDestroy();
    }

    /** Plays the player from where it is until its next completion; returns how many it has had. */
    private int playToTheEnd(VideoPlayerUsingMediaExtractor player, int[] completions) throws Exception {
        // The count before playing; the loop ends once onCompletion has raised it.
        int before = completions[0];
        player.play();
        // Gives up after 100 rounds of 100 ms; the caller's assert then sees the count unchanged.
        for (int i = 0; i < 100 && completions[0] == before; i++) {
            looper.idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return completions[0];
    }

    @Test
    public void extractorPlayerWithoutLoopingPlaysAgainAfterItsEndAndLeavesAFileWithNoVideo() throws Exception {
        // Exceptions on other threads, such as the decode thread, would not fail the test, so they
        // are collected here and checked at the end.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Surface surface = new Surface(new SurfaceTexture(0));
        int[] completions = {0};
        VideoPlayerUsingMediaExtractor player = new VideoPlayerUsingMediaExtractor();
        player.setListener(new VideoPlayer.Listener() {
            public void onCompletion() {
                completions[0]++;
            }

            public void onProgress(int position, int duration) {
            }

            public void onPrepared() {
            }
        });
        player.setFilePath(TestMedia.writeClip(new File(context.getFilesDir(), "clip.mp4"), 500).getPath());
        player.setLooping(false);
        player.prepare();
        player.setSurface(surface);
        // Without looping, playing from the start reaches the end once.
        assertEquals(1, playToTheEnd(player, completions));
        // Seeking back to 200 after the end lets the next play complete again.
        player.seekTo(200, 0, false);
        assertEquals(2, playToTheEnd(player, completions));

        // A file with only a sound track: prepare fails, and no decode thread starts on it.
        File song = new File(context.getFilesDir(), "song.mp4");
        // A one-byte file; the extractor shadow gets only an audio track for its path.
        Files.write(song.toPath(), new byte[] {1});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[] {1, 2});
        player.setFilePath(song.getPath());
        player.prepare();
        player.setSurface(surface);
        player.play();
        // Gives any started thread time to throw before the player is released.
        Thread.sleep(200);
        player.release();
        // Restores the default handler before the assert, so a failure leaves no handler for later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Empty means no thread threw during either play or the sound-only prepare.
        assertEquals(List.of(), crashes);
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land")
    public void thumbnailSegmentsOfLongClipsKeepTheirShareOfTheStrip() throws Exception {
        // Clips of 20 and 10 minutes, 30 minutes in all.
        ConcatenatedVideoEntry album = TestMedia.makeAlbum(context, "Long", 20 * 60000, 10 * 60000);
        Intent intent = new Intent(context, VideoPlayerActivity.class).putExtra("video", album);
        try (ActivityController<VideoPlayerActivity> player =
                     Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().windowFocusChanged(true)) {
            LinearLayout strip = player.get().findViewById(R.id.video_player_thumbnail_view);
            // With the 1920dp landscape qualifier the strip measures 1904 px.
            assertEquals(1904, strip.getWidth());
            // The second segment is full at 14 thumbnails: 634 / 48 = 13.2, so 14 are started.
            waitFor(() -> strip.getChildCount() == 2 && ((LinearLayout) strip.getChildAt(1)).getChildCount() == 14);
            // 1904 px for 30 minutes: 1269 px for 20 of them, 634 px for 10; a thumbnail per 48 px started.
            assertEquals(1269, strip.getChildAt(0).getLayoutParams().width);
            // 1269 / 48 = 26.4, so 27 thumbnails are started in the first segment.
            assertEquals(27, ((LinearLayout) strip.getChildAt(0)).getChildCount());
            assertEquals(634, strip.getChildAt(1).getLayoutParams().width);
        }
    }
}
