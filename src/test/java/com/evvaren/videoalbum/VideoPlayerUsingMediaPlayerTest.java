/*
 * Drives VideoPlayerUsingMediaPlayer on Robolectric's MediaPlayer shadow. The main looper is
 * advanced by hand, while real sleeps let the player's own play thread run between advances. clip
 * writes a file and registers its length with the shadow, so prepare and onProgress report that
 * duration. Callbacks arrive through looper work, so every check follows idle or idleFor. Each
 * test builds its own player, sets the file path before prepare, and calls release at the end.
 */
package com.evvaren.videoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The second VideoPlayer, on MediaPlayer: the app does not use it, so it is called directly. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerUsingMediaPlayerTest {

    /** A clip of the given length, known to the MediaPlayer shadow. */
    private static File clip(int durationMs) throws Exception {
        TestMedia.install();
        File clip = TestMedia.writeClip(new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4"), durationMs);
        // The second MediaInfo value is the preparation delay; with 0, preparation completes as
        // soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return clip;
    }

    @Test
    public void preparesPlaysPausesSeeksAndStepsBySeeksAtOtherSpeeds() throws Exception {
        File clip = clip(3000);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // onProgress may add positions from a thread other than the one reading the list, so the
        // list is synchronized.
        List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        // A one-element array, so the anonymous listener can set the flag.
        boolean[] prepared = {false};
        VideoPlayerUsingMediaPlayer player = new VideoPlayerUsingMediaPlayer();
        player.setListener(new VideoPlayer.Listener() {
            public void onCompletion() {
            }

            public void onProgress(int position, int duration) {
                assertEquals(3000, duration);
                progress.add(position);
            }

            public void onPrepared() {
                prepared[0] = true;
            }
        });
        player.setFilePath(clip.getPath());
        player.prepare();
        looper.idle();
        assertTrue(prepared[0]);
        assertEquals(3000, player.getDuration());

        player.play();
        // The play thread has started the MediaPlayer once it reports after play()'s own report.
        for (int i = 0; i < 500 && progress.size() < 2; i++) {
            Thread.sleep(10);
            looper.idle();
        }
        // Ten advances of 100 ms move the shadow's clock by 1000 ms; each sleep gives the play
        // thread time to run between them, so the position reads 1000 afterwards.
        for (int i = 0; i < 10; i++) {
            looper.idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
        looper.idle();
        assertTrue(player.isPlaying());
        assertEquals(1000, player.getCurrentPosition());
        // Playback produced more than five reports, and the last one was past 500 ms.
        assertTrue(progress.size() > 5 && progress.get(progress.size() - 1) > 500);

        // pause() ends the play thread, which pauses the MediaPlayer on its way out.
        player.pause();
        // The sleep lets the play thread finish; advancing the looper a full second afterwards
        // shows the position stays at 1000 once paused.
        Thread.sleep(200);
        looper.idleFor(Duration.ofSeconds(1));
        assertFalse(player.isPlaying());
        assertEquals(1000, player.getCurrentPosition());

        progress.clear();
        player.seekTo(2000, 0, false);
        looper.idle();
        assertEquals(2000, player.getCurrentPosition());
        // A seek reports its new position through onProgress, so the last report is 2000.
        assertEquals(Integer.valueOf(2000), progress.get(progress.size() - 1));

        // At half speed the player stays paused and each tick seeks 1000 * 0.5 / 30 = 16 ms on.
        player.setPlaySpeed(0.5f);
        player.play();
        // Waits for 2048, three steps of 16 ms past 2000.
        for (int i = 0; i < 500 && !progress.contains(2048); i++) {
            Thread.sleep(10);
            looper.idle();
        }
        assertTrue(progress.containsAll(List.of(2000, 2016, 2032, 2048)));
        // Every position reached is a whole number of 16 ms steps past 2000.
        assertEquals(0, (player.getCurrentPosition() - 2000) % 16);
        player.release();
    }

    @Test
    public void withoutLoopingStopsAtTheEndInsteadOfStartingAgain() throws Exception {
        File clip = clip(1000);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A one-element array, so the listener can count completions.
        int[] completions = {0};
        VideoPlayerUsingMediaPlayer player = new VideoPlayerUsingMediaPlayer();
        player.setListener(new VideoPlayer.Listener() {
            public void onCompletion() {
                completions[0]++;
            }

            public void onProgress(int position, int duration) {
            }

            public void onPrepared() {
            }
        });
        player.setFilePath(clip.getPath());
        player.setLooping(false);
        player.prepare();
        player.play();
        // Waits at most 100 rounds, each advancing the looper 100 ms, for the first completion.
        for (int i = 0; i < 100 && completions[0] == 0; i++) {
            Thread.sleep(40);
            looper.idleFor(Duration.ofMillis(100));
        }
        assertEquals(1, completions[0]);
        // The play thread's next ticks see the finished MediaPlayer and end playback there.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(40);
            looper.idleFor(Duration.ofMillis(100));
        }
        assertFalse(player.isPlaying());
        assertEquals(1000, player.getCurrentPosition());
        assertEquals(1, completions[0]);
        player.release();
    }

    @Test
    public void preparingAgainWhilePlayingStopsPlaybackSoPlayStartsItAgain() throws Exception {
        File clip = clip(3000);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        VideoPlayerUsingMediaPlayer player = new VideoPlayerUsingMediaPlayer();
        player.setFilePath(clip.getPath());
        player.prepare();
        player.play();
        // Gives the play thread time to start before prepare is called again.
        Thread.sleep(100);
        player.prepare();
        assertFalse(player.isPlaying());
        player.play();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(40);
            looper.idleFor(Duration.ofMillis(100));
        }
        assertTrue(player.getCurrentPosition() > 0);
        player.release();
    }
}
