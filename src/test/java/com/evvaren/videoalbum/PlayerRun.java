package com.evvaren.videoalbum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.*;
import android.graphics.SurfaceTexture;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;

/**
 * The device's and the user's part in a player run. A clip file holds "clip:" and its first path,
 * and the media shadows read a file by those bytes, so the app's copy of a clip reads as that clip.
 * Also a decoder, the media store, a SurfaceTexture, the way in from the main menu, and intents
 * passed through a Parcel as between processes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerRun.Retriever.class)
public abstract class PlayerRun {

    ConcatenatedVideoEntry album;
    ActivityController<VideoPlayerActivity> controller;
    VideoPlayerActivity player;
    boolean textureReleased;

    /**
     * A returning user (tutorial and hints seen) taps the row of an album of three clips (2, 3 and
     * 4 s) on the main menu; the player's video view then gets its SurfaceTexture, as drawing on a
     * device gives it.
     */
    @Before
    public void openAlbum() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> key(TestMedia.pathOf(fd)));
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        Media.inserts.clear();
        Robolectric.setupContentProvider(Media.class, "media");
        album = TestMedia.makeAlbum(RuntimeEnvironment.getApplication(), "Trip", 2000, 3000, 4000);
        for (VideoEntry entry : album.getPlaylist()) {
            clip(new File(album.getDirPath()), entry.getFileName(), entry.getDuration());
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("is_tutorial_seen", true).putBoolean("is_show_secret_hide_popup", false).commit();
        MainMenuActivity.intertitialCounter = 0;
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        ((ListView) menu.get().findViewById(R.id.main_menu_list_view)).performItemClick(null, 0, 0);
        Intent started = shadowOf(menu.get()).getNextStartedActivity();
        menu.pause().stop().destroy();
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, sent(started)).setup();
        player = controller.get();
        idle();
        ViewGroup view = player.findViewById(R.id.video_player_video_view);
        TextureView texture = (TextureView) view.getChildAt(0);
        SurfaceTexture surfaceTexture = new SurfaceTexture(0) {
            @Override
            public void release() {
                textureReleased = true;
                super.release();
            }
        };
        texture.setSurfaceTexture(surfaceTexture);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, view.getWidth(), view.getHeight());
        idle();
    }

    @After
    public void closePlayer() {
        controller.pause().stop().destroy();
    }

    String end() {
        return text(player.findViewById(R.id.video_player_text_view_end_time));
    }

    /** MediaMetadataRetriever.setDataSource(path) reads the clip the file holds. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            setDataSource(DataSource.toDataSource(key(path)));
        }
    }

    /** The media store: content://media/&lt;file path&gt; opens and names that file; inserts are kept. */
    public static class Media extends ContentProvider {
        static final List<ContentValues> inserts = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserts.add(values);
            return Uri.withAppendedPath(uri, "" + inserts.size());
        }
    }

    private static String key(String path) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
            return text.startsWith("clip:") ? text : path;
        } catch (IOException e) {
            return path;
        }
    }

    static File clip(File dir, String name, long durationMs) throws IOException {
        File file = write(dir, name);
        TestMedia.feedClip(key(file.getPath()), durationMs);
        return file;
    }

    /** Writes a file that holds only a sound track. */
    static File song(File dir, String name) throws IOException {
        File file = write(dir, name);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(key(file.getPath())), format, new byte[] {1, 2});
        return file;
    }

    private static File write(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), ("clip:" + file.getPath()).getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** The base names in the album's playlist.xml. */
    static List<String> playlist(String dir) {
        List<String> names = new ArrayList<>();
        ArrayList<VideoEntry> entries = VideoEntry.createEntryListFromDirectory(dir);
        for (VideoEntry entry : new ConcatenatedVideoEntry(dir + "/playlist.xml", entries).getPlaylist()) {
            names.add(entry.getBaseName());
        }
        return names;
    }

    /** Taps the player's more button and the menu item with the given title. */
    void menu(int title) {
        player.findViewById(R.id.video_player_more_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i).getTitle().toString().equals(player.getString(title))) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
            }
        }
    }

    /** An intent as the receiving activity gets it: written to a Parcel and read back. */
    static Intent sent(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** The user drags the seek bar to the given share of its width; returns the progress. */
    int drag(float share) {
        SeekBar seekBar = player.findViewById(R.id.video_player_seek_bar);
        float x = seekBar.getWidth() * share;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
        return seekBar.getProgress();
    }

    CustomVideoView video() {
        return player.findViewById(R.id.video_player_video_view);
    }

    /** The files under external storage/&lt;app_name&gt;/. */
    File[] saved() {
        File[] files = new File(Environment.getExternalStorageDirectory(), player.getString(R.string.app_name)).listFiles();
        Arrays.sort(files);
        return files;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most about five seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
