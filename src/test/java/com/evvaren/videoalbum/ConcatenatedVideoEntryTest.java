/*
 * Checks that an album entry survives a save and reload of its playlist XML, that renaming by
 * title moves its directory, and the time arithmetic over its clips. reload rebuilds an entry the
 * way a fresh read would, from the directory's playlist.xml together with the clip entries found
 * in that directory. Because reloaded entries are new objects, playlists are compared by base
 * name. clip() makes entries from XML alone, which is enough for the duration checks.
 */
package com.evvaren.videoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConcatenatedVideoEntryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, ahead of any makeAlbum or feedClip call below.
        TestMedia.install();
    }

    private static ConcatenatedVideoEntry reload(String dir) {
        // Clips come from the directory listing as well as the XML, so a clip whose file was
        // deleted drops out of the reloaded playlist, as the later check expects.
        return new ConcatenatedVideoEntry(dir + File.separator + "playlist.xml", VideoEntry.createEntryListFromDirectory(dir));
    }

    private static List<String> baseNames(List<VideoEntry> entries) {
        List<String> names = new ArrayList<>();
        for (VideoEntry entry : entries) {
            names.add(entry.getBaseName());
        }
        return names;
    }

    /** A clip known only by its XML, carrying the given duration. */
    private VideoEntry clip(String baseName, int durationMs) throws IOException {
        File xml = new File(ctx.getFilesDir(), baseName + ".xml");
        // Only base_name and duration are written, with no video. For example,
        // clip("20200101000000001", 5000) yields a 5000 ms entry.
        Files.write(xml.toPath(), ("<Info><base_name>" + baseName + "</base_name><duration>" + durationMs + "</duration></Info>").getBytes());
        return new VideoEntry(xml.getPath());
    }

    @Test
    public void saveAndReloadKeepTitleSecretAndClipOrderDroppingMissingClips() throws IOException {
        ConcatenatedVideoEntry album = TestMedia.makeAlbum(ctx, "Trip", 1000, 2000, 3000);
        List<VideoEntry> clips = album.getPlaylist();
        // The test relies on getPlaylist handing out the album's own list, so reversing it
        // reorders the album before save.
        Collections.reverse(clips);
        album.setIsSecret(true);
        assertTrue(album.save(ctx));

        ConcatenatedVideoEntry back = reload(album.getDirPath());
        assertEquals("Trip", back.getTitle());
        assertTrue(back.getIsSecret());
        assertEquals(album.getDirPath(), back.getDirPath());
        assertEquals(baseNames(clips), baseNames(back.getPlaylist()));
        // 1000 + 2000 + 3000 = 6000 ms.
        assertEquals(6000, back.getDuration());

        assertTrue(new File(clips.get(0).getFilePath()).delete());
        assertEquals(baseNames(clips.subList(1, 3)), baseNames(reload(album.getDirPath()).getPlaylist()));
        // The files directory itself is not an album directory, so the entry read from it has no
        // directory path.
        assertNull(reload(ctx.getFilesDir().getPath()).getDirPath());
    }

    @Test
    public void changeTitleRenamesFromFirstUnderscoreAndRefusesAnExistingDirectory() throws IOException {
        ConcatenatedVideoEntry album = TestMedia.makeAlbum(ctx, "Trip", 1000);
        File oldDir = new File(album.getDirPath());
        // The first 14 characters are the timestamp that changeTitle keeps in front of the new
        // title.
        String stamp = oldDir.getName().substring(0, 14);
        File holiday = new File(ctx.getFilesDir(), stamp + "_My_Holiday");
        String clipName = album.getPlaylist().get(0).getFileName();
        TestMedia.feedClip(new File(holiday, clipName).getPath(), 1000);

        // The title holds an underscore itself. Since the rename splits the name at the first
        // underscore, "My_Holiday" comes back whole.
        assertTrue(album.changeTitle("My_Holiday", ctx));
        assertFalse(oldDir.exists());
        assertEquals(holiday.getPath(), album.getDirPath());
        assertEquals(new File(holiday, clipName).getPath(), album.getPlaylist().get(0).getFilePath());
        assertEquals(1000, album.getDuration());
        ConcatenatedVideoEntry back = reload(holiday.getPath());
        assertEquals("My_Holiday", back.getTitle());
        assertEquals(1, back.getPlaylist().size());

        assertTrue(album.changeTitle("My_Holiday", ctx));
        // An existing stamp_Taken directory makes the rename fail and leaves both title and
        // directory untouched.
        assertTrue(new File(ctx.getFilesDir(), stamp + "_Taken").mkdir());
        assertFalse(album.changeTitle("Taken", ctx));
        assertEquals("My_Holiday", album.getTitle());
        assertTrue(holiday.exists());

        assertTrue(album.changeTitle("Beach", ctx));
        assertTrue(new File(ctx.getFilesDir(), stamp + "_Beach").isDirectory());
    }

    @Test
    public void videoIndexAndDurationStringFollowTheClipDurations() throws IOException {
        ConcatenatedVideoEntry album = new ConcatenatedVideoEntry();
        assertEquals("00:00", album.getDurationString());
        album.getPlaylist().add(clip("20200101000000001", 5000));
        album.getPlaylist().add(clip("20200101000000002", 3000));
        assertEquals("00:08", album.getDurationString());
        // Clip ends are cumulative, at 5000 and 8000. An end time belongs to its own clip, and
        // 8001 lies past the total, which gives index 0.
        assertEquals(0, album.getVideoIndex(0));
        assertEquals(0, album.getVideoIndex(5000));
        assertEquals(1, album.getVideoIndex(5001));
        assertEquals(1, album.getVideoIndex(8000));
        assertEquals(0, album.getVideoIndex(8001));

        // 3725000 - 8000 = 3717000 ms, bringing the total to 3725 s, which is 62 min 5 s. Minutes
        // are not folded into hours.
        album.getPlaylist().add(clip("20200101000000003", 3725000 - 8000));
        assertEquals("62:05", album.getDurationString());
        assertEquals(2, album.getVideoIndex(3725000));
    }
}
