package com.evvaren.videoalbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

/**
 * Does the device's part for tests: a clip file is any bytes, and its track, rotation and frames
 * are given to Robolectric's media shadows under its path, as a device would read them from the
 * file. Files the app opens by FileDescriptor are traced back to their path.
 */
final class TestMedia {

    private TestMedia() {
    }

    /** Lets a FileDescriptor that the app opened reach the data given under its file's path. */
    static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
    }

    static String pathOf(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a clip of the given duration and feeds its track, rotation and frames to the shadows. */
    static File writeClip(File file, long durationMs) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        feedClip(file.getPath(), durationMs);
        return file;
    }

    static void feedClip(String path, long durationMs) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 48);
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[] {1, 2, 3, 4});
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        for (long t = 0; t <= durationMs; t += 500) {
            addFrame(path, t);
        }
        // ThumbnailUtils takes the frame in the middle of the clip.
        addFrame(path, durationMs / 2);
    }

    private static void addFrame(String path, long timeMs) {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb((int) (timeMs / 100 % 256), 128, 200));
        ShadowMediaMetadataRetriever.addFrame(path, timeMs * 1000, frame);
    }

    /**
     * Makes an album in the files dir the way the app does: its directory and playlist.xml, then
     * each clip copied in as &lt;timestamp&gt;.mp4 with its .xml, appended and saved.
     */
    static ConcatenatedVideoEntry makeAlbum(Context context, String title, long... clipDurationsMs) throws IOException {
        ConcatenatedVideoEntry album = new ConcatenatedVideoEntry();
        album.setTitle(title);
        album.save(context);
        long time = System.currentTimeMillis();
        for (long duration : clipDurationsMs) {
            VideoEntry entry = new VideoEntry(new Date(time++));
            writeClip(new File(album.getDirPath(), entry.getFileName()), duration);
            entry.loadInfoFromDirectory(album.getDirPath());
            entry.save();
            album.getPlaylist().add(entry);
        }
        album.save(context);
        return album;
    }
}
