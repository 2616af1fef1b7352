/*
 * Covers three flows: publishing photos and clips to the forum through SendPhotoActivity and
 * SendVideoActivity, editing a clip with music in EditVideoActivity, and sharing a phone file out
 * through the FileProvider. setUp resets the shared upload and forum servers so that each test
 * sees only its own stored files and requests. It also keeps external storage pointed at the
 * folder that AppDirectories fixed earlier. Helpers build inputs on disk in the capture folder: a
 * JPEG with optional EXIF GPS, and a hand-assembled MP4 box tree. Tests drive the activities
 * through Robolectric and wait on background work with await. They then check what the upload
 * server stored and what the forum shows.
 */
package com.car.control.share;

import static com.car.control.TestCarControlApplication.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.car.control.AppDirectories;
import com.car.control.CarControlActivity;
import com.car.control.R;
import com.car.control.TestCarControlApplication;
import com.car.control.carlife.PostListAdapter;
import com.car.control.cloud.CloudConfig;
import com.car.stubs.ForumServer;
import com.car.stubs.StubServers;
import com.car.stubs.UploadServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Publishing photos and clips to the forum through the upload stand-in (upload-api.example:10000 and
 * upload-z2.qiniu.com), editing a clip with music, and sharing the phone's files to other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The union id that signIn writes. A test that skips signIn expects to be refused as signed
     * out.
     */
    static final String ME = "wx-sharer";

    UploadServer upload;
    ForumServer forum;

    @Before
    public void setUp() throws IOException {
        StubServers servers = StubServers.start();
        upload = servers.upload();
        forum = servers.forum();
        upload.reset();
        forum.reset();
        // AppDirectories keeps the storage path of the first test in this JVM; FileProvider reads it now.
        File base = new File(AppDirectories.baseDir);
        // The parent of baseDir becomes the external storage root, so baseDir lies under it again,
        // as it did for the first test.
        ShadowEnvironment.setExternalStorageDirectory(base.getParentFile().toPath());
        // Created in every test because photo and clip write straight into this folder.
        new File(AppDirectories.captureDir).mkdirs();
    }

    /**
     * Fills in the account fields that the send screens check before uploading.
     */
    static void signIn() {
        CloudConfig.AccountSettings account = CloudConfig.getAccountSettings();
        account.unionId = ME;
        account.nickname = "Sharer";
        account.authorId = 7;
    }

    /** A 640x480 JPEG in the capture folder; with gps, EXIF holds a position as a camera writes it. */
    static File photo(String name, boolean gps) throws IOException {
        File f = new File(AppDirectories.captureDir, name);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(640, 480,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(10, 10, 0x336699);
        ImageIO.write(img, "jpg", f);
        if (gps) {
            ExifInterface exif = new ExifInterface(f.getPath());
            // EXIF stores degrees, minutes and seconds as rationals. 31/1,12/1,345678/10000 gives
            // 31 + 12/60 + 34.5678/3600 = 31.209602, and the longitude gives 121 + 28/60 + 12/3600
            // = 121.470000.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,12/1,345678/10000");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,28/1,120000/10000");
            exif.saveAttributes();
        }
        return f;
    }

    /** A minimal MP4 (ftyp, moov with a 1280x720 track of 12 s, mdat) in the capture folder. */
    static File clip(String name) throws IOException {
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(mvhd);
        // This is a version-0 mvhd: version and flags, creation and modification times of zero, a
        // timescale of 1000 and a duration of 12000, so 12000 / 1000 = 12 s.
        m.writeInt(0); m.writeInt(0); m.writeInt(0); m.writeInt(1000); m.writeInt(12000);
        // 80 zero bytes fill the rest of a version-0 mvhd: rate, volume, reserved, matrix, the
        // pre-defined fields and the next track id.
        m.write(new byte[80]);
        ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tkhd);
        // tkhd holds version and flags, then 72 zero bytes up to the width field, then width and
        // height in 16.16 fixed point, so 1280 << 16 reads as 1280.0.
        t.writeInt(0); t.write(new byte[72]); t.writeInt(1280 << 16); t.writeInt(720 << 16);
        byte[] trak = box("trak", box("tkhd", tkhd.toByteArray()));
        byte[] moov = box("moov", concat(box("mvhd", mvhd.toByteArray()), trak));
        File f = new File(AppDirectories.captureDir, name);
        // ftyp carries only the isom brand. The 4096-byte mdat gives the file a body, which holds
        // only zeros.
        Files.write(f.toPath(), concat(box("ftyp", "isom".getBytes()), moov, box("mdat", new byte[4096])));
        return f;
    }

    static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // The size counts the 4-byte size field and the 4-byte type along with the body. For
        // example, the mvhd body of 5 ints plus 80 bytes is 100 bytes, which makes a 108-byte box.
        d.writeInt(8 + body.length);
        // writeBytes keeps only the low byte of each char, so the type must be four ASCII
        // characters.
        d.writeBytes(type);
        d.write(body);
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static SendPhotoActivity sendPhotos(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files) {
            uris.add(Uri.fromFile(f));
        }
        // SendPhotoActivity is built from a multiple-send intent with an image type. The order of
        // the files sets the order of the grid and of the uploads.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
    }

    /** The main screen; bindService hands out the cloud service's binder as Android does. */
    static CarControlActivity openMain() {
        // Started first so that the activity's bindService finds the cloud service running.
        TestCarControlApplication.startCloudService(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(CarControlActivity.class).setup().get();
    }

    /** EditVideoActivity as the car-life button of the share panel opens it for a clip. */
    static EditVideoActivity editVideo(File video) {
        Application app = RuntimeEnvironment.getApplication();
        ShareHelper.shareToInternalActivity(app, ShareHelper.toFileList(video), "video/*");
        // Takes the intent that shareToInternalActivity started. The activity is then built from
        // it by hand, since Robolectric only records the start.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(EditVideoActivity.class, started).setup().get();
    }

    @Test
    public void publishingTwoPhotosStoresBothAndThePostShowsInTheFeed() throws Exception {
        signIn();
        File first = photo("P1.jpg", true);
        File second = photo("P2.jpg", false);
        SendPhotoActivity send = sendPhotos(first, second);
        TextView place = send.findViewById(R.id.send_photo_poi_current);
        // The place is read from EXIF in the background, hence the wait.
        await(() -> place.getText().length() > 0);
        // Only the first photo has GPS, so the place shown is its position to six decimals (see
        // photo).
        assertEquals("31.209602, 121.470000", place.getText().toString());

        ((EditText) send.findViewById(R.id.send_photo_edittext)).setText("Two views of the bridge");
        send.findViewById(R.id.send_photo_send).performClick();
        // isFinishing turns true once sending has finished and the screen closes.
        await(send::isFinishing);

        List<UploadServer.StoredFile> stored = upload.files();
        // Files are stored in the order the photos were given, each byte for byte as on disk.
        assertEquals(2, stored.size());
        assertArrayEquals(Files.readAllBytes(first.toPath()), stored.get(0).data);
        assertArrayEquals(Files.readAllBytes(second.toPath()), stored.get(1).data);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(send).getBoolean("key_car_file_post", false));

        CarControlActivity main = openMain();
        // The car-life tab loads the forum feed. The pull-to-refresh header wraps the list
        // adapter, so getWrappedAdapter is needed to reach PostListAdapter.
        main.findViewById(R.id.car_life).performClick();
        android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) main
                .getCurrentPage().findViewById(R.id.onroad_postlist)).getRefreshableView();
        PostListAdapter feed = (PostListAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter())
                .getWrappedAdapter();
        await(() -> feed.getCount() == 1);
        Post post = (Post) feed.getItem(0);
        assertEquals("Two views of the bridge", post.subject);
        assertEquals("31.209602, 121.470000", post.location);
        assertEquals(2, post.attachments.size());
        for (int i = 0; i < 2; i++) {
            Attachment att = post.attachments.get(i);
            // Photo attachments are expected to have type 2 and the JPEG's 640-pixel width; the
            // clip test expects type 1.
            assertEquals(2, att.type);
            assertEquals(640, att.width);
            // Each attachment url is built from the key the upload server gave the matching stored
            // file.
            assertEquals(UploadServer.fileUrl(stored.get(i).key), att.url);
        }
    }

    @Test
    public void postIsRefusedWithoutCaptionOrSignIn() throws Exception {
        SendPhotoActivity send = sendPhotos(photo("P3.jpg", false));
        EditText caption = send.findViewById(R.id.send_photo_edittext);
        // A caption of only spaces counts as empty: the warning shows and the box is cleared.
        caption.setText("   ");
        send.findViewById(R.id.send_photo_send).performClick();
        assertEquals(send.getString(R.string.msg_input_say_something), ShadowToast.getTextOfLatestToast());
        assertEquals("", caption.getText().toString());

        // With a caption but no signIn, the login message shows instead.
        caption.setText("Signed out");
        send.findViewById(R.id.send_photo_send).performClick();
        assertEquals(send.getString(R.string.msg_operation_need_login), ShadowToast.getTextOfLatestToast());
        // The pause gives any background upload time to reach the server before checking that no
        // upload token was requested.
        Thread.sleep(200);
        assertTrue(upload.requests("uploadtoken").isEmpty());
        assertTrue(!send.isFinishing());
    }

    @Test
    public void viewerDeletesPhotosButKeepsTheLastOne() throws Exception {
        SendPhotoActivity send = sendPhotos(photo("P4.jpg", false), photo("P5.jpg", false));
        GridView grid = send.findViewById(R.id.send_photo_gridview);
        // Clicking the second cell opens the full-size viewer.
        grid.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, send.findViewById(R.id.send_photo_image_container).getVisibility());

        // The first delete removes the photo being viewed. The second is refused because one photo
        // must remain, so the count stays at 1.
        shadowOf(send).clickMenuItem(R.id.send_photo_delete);
        assertEquals(1, grid.getAdapter().getCount());
        shadowOf(send).clickMenuItem(R.id.send_photo_delete);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(send.getString(R.string.msg_input_photo_limit), ShadowToast.getTextOfLatestToast());

        // Back leaves the viewer and shows the grid container again.
        send.onBackPressed();
        assertEquals(View.VISIBLE, send.findViewById(R.id.send_photo_container).getVisibility());
    }

    @Test
    public void photoWithASpaceInItsNameAndSingleDigitGpsMinutesIsReadWithItsPlace() throws Exception {
        File spaced = photo("Bridge view.jpg", false);
        ExifInterface exif = new ExifInterface(spaced.getPath());
        // Single-digit minutes: 31 + 5/60 + 34.5678/3600 = 31.092936, and 121 + 8/60 + 12/3600 =
        // 121.136667.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,5/1,345678/10000");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,8/1,120000/10000");
        exif.saveAttributes();
        SendPhotoActivity send = sendPhotos(spaced);
        // The space in the file name still gives one grid entry.
        assertEquals(1, ((GridView) send.findViewById(R.id.send_photo_gridview)).getAdapter().getCount());
        TextView place = send.findViewById(R.id.send_photo_poi_current);
        await(() -> place.getText().length() > 0);
        assertEquals("31.092936, 121.136667", place.getText().toString());
    }

    @Test
    public void publishingAClipUploadsTheProcessedVideoAndItsCover() throws Exception {
        signIn();
        File video = clip("V1.mp4");
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The frame and the 12000 ms duration are registered for the clip's path, because
        // Robolectric's retriever returns only what it is given.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, frame);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");

        EditVideoActivity edit = editVideo(video);
        edit.findViewById(R.id.edit_video_next).performClick();
        Intent next = shadowOf(edit).getNextStartedActivityForResult().intent;
        // With no trimming, end_time is the full 12000 ms duration.
        assertEquals(12000, next.getLongExtra("end_time", 0));
        SendVideoActivity send = Robolectric.buildActivity(SendVideoActivity.class, next).setup().get();
        ((EditText) send.findViewById(R.id.send_video_edittext)).setText("Mountain road");
        send.findViewById(R.id.send_video_send).performClick();
        await(send::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

        List<UploadServer.StoredFile> stored = upload.files();
        assertEquals(2, stored.size());
        UploadServer.StoredFile clip = stored.get(0);
        // The processed clip is named E followed by 14 digits. Its bytes equal the source, and a
        // copy is kept in editDir.
        assertTrue(clip.name, clip.name.matches("E\\d{14}\\.mp4"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), clip.data);
        assertTrue(new File(AppDirectories.editDir, clip.name).exists());
        UploadServer.StoredFile cover = stored.get(1);
        // The cover is made from the registered 640-wide frame and is expected to be stored 600
        // pixels wide.
        assertEquals(600, cover.width);

        JSONObject postadd = upload.requests("postadd").get(0);
        assertEquals(cover.key, postadd.getString("thumbkey"));
        JSONArray atts = postadd.getJSONArray("atts");
        assertEquals(1, atts.length());
        // The duration is sent in seconds: 12000 ms / 1000 = 12.
        assertEquals(12, atts.getJSONObject(0).getInt("duration"));
        JSONObject post = forum.post(1);
        assertEquals(UploadServer.fileUrl(cover.key), post.getString("thumburl"));
        assertEquals(1, post.getJSONArray("atts").getJSONObject(0).getInt("type"));
    }

    @Test
    public void editedClipCarriesTheChosenMusicAndSoundChoice() throws Exception {
        File video = clip("V2.mp4");
        File song = new File(AppDirectories.captureDir, "song.mp3");
        Files.write(song.toPath(), new byte[1024]);
        EditVideoActivity edit = editVideo(video);

        edit.findViewById(R.id.edit_video_music).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        MusicScanerActivity scanner = Robolectric.buildActivity(MusicScanerActivity.class, pick).setup().get();
        // No scanner library here: the scan ends with nothing found, and OK needs a choice.
        scanner.findViewById(R.id.music_scan_ok).performClick();
        assertEquals(scanner.getString(R.string.no_select_music), ShadowToast.getTextOfLatestToast());
        // The picker's result is delivered by hand with the song's file Uri, after which the
        // clip-audio control appears.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_video_clip_audio).getVisibility());

        // One click on keep_audio turns the clip's own sound off. That is why the extra reads
        // false even though the lookup default is true.
        edit.findViewById(R.id.edit_video_keep_audio).performClick();
        edit.findViewById(R.id.edit_video_next).performClick();
        Intent next = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(SendVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.fromFile(video), next.getData());
        assertEquals(song.getPath(), next.getStringExtra("mix_audio"));
        assertEquals(false, next.getBooleanExtra("keep_audio", true));
        // The default of -1 shows that start_time was set, and 0 means the clip starts untrimmed.
        assertEquals(0, next.getLongExtra("start_time", -1));
    }

    @Test
    public void phoneFileSharedToMomentsGoesOutAsContentUri() throws Exception {
        File picture = photo("P6.jpg", false);
        CarControlActivity main = openMain();
        shadowOf(main).clickMenuItem(R.id.menu_phone_files);
        GridView grid = main.findViewById(R.id.phone_files_grid);
        int row = -1;
        // Scans the adapter for the photo's row. The last matching row wins, and the test relies
        // on one match being found.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i).toString().contains("P6.jpg")) {
                row = i;
            }
        }
        grid.performItemClick(null, row, row);
        main.findViewById(R.id.phone_files_share).performClick();
        View panel = main.findViewById(R.id.phone_files_share_view);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // This button sends an ACTION_SEND aimed at a messaging app's timeline activity.
        panel.findViewById(R.id.phoneshare_send_friends).performClick();

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.car.control.fileprovider", uri.getAuthority());
        // Querying the Uri through the resolver returns the name and size columns that a receiving
        // app would read.
        try (Cursor c = main.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("P6.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(picture.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The share panel hides once the intent has gone out.
        assertEquals(View.GONE, panel.getVisibility());
    }
}
