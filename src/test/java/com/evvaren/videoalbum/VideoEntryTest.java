/*
 * Tests VideoEntry, the per-clip record that pairs an mp4 with an XML file and a thumbnail. One
 * test saves an entry and reads it back from its XML. The others build entry lists from a
 * directory: mp4s with or without XML, broken XML, orphaned side files and a missing folder. All
 * files go in the Robolectric app's files directory, and TestMedia is installed before each test
 * so that written clips can be read back for their duration.
 */
package com.evvaren.videoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Comparator;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class VideoEntryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestMedia.install();
    }

    /** A clip as the app records one: its mp4, read in, and its XML saved. */
    private static VideoEntry savedClip(File dir, long time, long durationMs) throws IOException {
        // The entry's date sets its base name; the mp4 is written under that name before
        // loadInfoFromDirectory reads the clip's details from the folder.
        VideoEntry entry = new VideoEntry(new Date(time));
        TestMedia.writeClip(new File(dir, entry.getFileName()), durationMs);
        entry.loadInfoFromDirectory(dir.getPath());
        // Saving writes the XML and the thumbnail, which the round-trip test checks exists.
        assertTrue(entry.save());
        return entry;
    }

    @Test
    public void xmlRoundTripKeepsEveryField() throws IOException {
        VideoEntry entry = savedClip(ctx.getFilesDir(), 1577934245678L, 2500);
        assertTrue(new File(entry.getThumbnailPath()).exists());

        // Building an entry from an XML path restores the fields that savedClip produced.
        VideoEntry back = new VideoEntry(new File(ctx.getFilesDir(), entry.getBaseName() + ".xml").getPath());
        assertEquals(entry.getBaseName(), back.getBaseName());
        assertEquals(entry.getBaseName() + ".mp4", back.getFileName());
        assertEquals(new Date(1577934245678L), back.getCapturedDate());
        assertEquals(2500, back.getDuration());
        // The size recorded for the 2500 ms clip written by TestMedia is 8.
        assertEquals(8, back.getFileSize());
    }

    @Test
    public void entryListReadsClipsWithAndWithoutXmlAndCleansOrphans() throws IOException {
        // The directory is named like an album folder: a timestamp, an underscore, then the title.
        File dir = new File(ctx.getFilesDir(), "20200101000000_Trip");
        assertTrue(dir.mkdir());
        VideoEntry withXml = savedClip(dir, 1577934245678L, 2500);
        // This mp4 has no XML beside it, so its entry must come from the file alone.
        TestMedia.writeClip(new File(dir, "20200101000000002.mp4"), 1500);
        // The 003 XML and JPG have no mp4, so the list builder removes them; playlist.xml has the
        // same contents but must survive.
        File orphanXml = new File(dir, "20200101000000003.xml");
        File orphanJpg = new File(dir, "20200101000000003.jpg");
        File playlist = new File(dir, "playlist.xml");
        for (File file : new File[] {orphanXml, orphanJpg, playlist}) {
            Files.write(file.toPath(), "<Info/>".getBytes());
        }

        ArrayList<VideoEntry> entries = VideoEntry.createEntryListFromDirectory(dir.getPath());
        // The list is sorted by base name because the asserts below rely on that order: 002 comes
        // before the 1577934245678 entry.
        entries.sort(Comparator.comparing(VideoEntry::getBaseName));
        // Only the two mp4s become entries; the orphans and the playlist do not.
        assertEquals(2, entries.size());
        assertEquals("20200101000000002", entries.get(0).getBaseName());
        assertEquals("20200101000000002.mp4", entries.get(0).getFileName());
        assertEquals(new File(dir, "20200101000000002.mp4").getPath(), entries.get(0).getFilePath());
        assertEquals(1500, entries.get(0).getDuration());
        assertEquals(withXml.getBaseName(), entries.get(1).getBaseName());
        assertEquals(new Date(1577934245678L), entries.get(1).getCapturedDate());
        assertEquals(2500, entries.get(1).getDuration());
        assertFalse(orphanXml.exists());
        assertFalse(orphanJpg.exists());
        assertTrue(playlist.exists());
    }

    @Test
    public void aClipWhoseXmlDoesNotParseIsNamedByItsMp4() throws IOException {
        File mp4 = TestMedia.writeClip(new File(ctx.getFilesDir(), "20200101000000002.mp4"), 1500);
        // "<Info>" is never closed, so the XML cannot be parsed; the entry still gets its name,
        // path and 1500 ms duration from the mp4.
        Files.write(new File(ctx.getFilesDir(), "20200101000000002.xml").toPath(), "<Info>".getBytes());
        VideoEntry entry = VideoEntry.createEntryListFromDirectory(ctx.getFilesDir().getPath()).get(0);
        assertEquals("20200101000000002", entry.getBaseName());
        assertEquals(mp4.getPath(), entry.getFilePath());
        assertEquals(1500, entry.getDuration());
    }

    @Test
    public void entryListOfAMissingDirectoryIsEmpty() {
        // A missing folder yields an empty list rather than an error.
        assertTrue(VideoEntry.createEntryListFromDirectory(new File(ctx.getFilesDir(), "gone").getPath()).isEmpty());
    }
}
