/*
 * Runs the "media_util" channel methods against files written to the activity cache. The face
 * detector's faces and failure are set statically through FaceDetection and reset in tearDown.
 * Robolectric's metadata retriever is fed data per path. Image tests draw solid or masked bitmaps
 * and save them as PNG. Video tests build minimal MP4 box layouts byte by byte, so the patched
 * movie header times can be read back at known offsets. Results come back as values, error codes,
 * or maps with error, msg and path keys.
 */
package media.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;

import example.ExampleRun;
import io.flutter.embedding.engine.FlutterEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilPluginTest {
    /**
     * The box tryFaceDetect returns when no face is found, with each side as the string "0".
     */
    private static final Map<String, String> NO_FACE = Map.of("left", "0", "top", "0", "right", "0", "bottom", "0");
    private Activity activity;
    private FlutterEngine engine;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new FlutterEngine(activity);
        engine.attach(new MediaUtilPlugin(), activity);
    }

    @After
    public void tearDown() {
        FaceDetection.setFaces(Collections.emptyList());
        FaceDetection.setFailure(null);
    }

    /**
     * Returns the whole reply so tests can read either value or errorCode.
     */
    private FlutterEngine.Reply call(String method, Object arguments) throws Exception {
        return ExampleRun.await(engine.call("media_util", method, arguments));
    }

    private Map<String, Object> path(String key, String value) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put(key, value);
        return arguments;
    }

    private String image(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return write(name, bitmap);
    }

    private String write(String name, Bitmap bitmap) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void platformVersion() throws Exception {
        assertEquals("Android 15", call("getPlatformVersion", null).value);
    }

    @Test
    public void faceDetectAnswersFromTheDetector() throws Exception {
        String image = image("face.png", 100, 100, Color.WHITE);
        // A blank white image with no faces set gives false; with one face set, the same image
        // gives true.
        assertEquals(false, call("faceDetect", image).value);
        FaceDetection.setFaces(Collections.singletonList(new Face(new Rect(10, 10, 50, 50))));
        assertEquals(true, call("faceDetect", image).value);
        // A detector failure surfaces its code 14 as the string error code for faceDetect, while
        // tryFaceDetect still answers with the empty box.
        FaceDetection.setFailure(new MlKitException("not ready", 14));
        assertEquals("14", call("faceDetect", image).errorCode);
        assertEquals(NO_FACE, call("tryFaceDetect", image).value);
        // The missing file still gives false and the empty box, even with the failure from above
        // still set.
        String none = new File(activity.getCacheDir(), "none.png").getPath();
        assertEquals(false, call("faceDetect", none).value);
        assertEquals(NO_FACE, call("tryFaceDetect", none).value);
    }

    @Test
    public void tryFaceDetectGivesTheLargestFaceInOriginalPixels() throws Exception {
        String image = image("big.png", 2160, 1920, Color.WHITE);
        assertEquals(NO_FACE, call("tryFaceDetect", image).value);
        // The expected box is the larger second face doubled: top 100 gives 200, right 300 gives
        // 600 and bottom 400 gives 800. Left -5 gives 0 rather than -10, so the result is scaled
        // back to this image's pixels and clamped at the edge.
        FaceDetection.setFaces(Arrays.asList(new Face(new Rect(0, 0, 20, 20)), new Face(new Rect(-5, 100, 300, 400))));
        Map<?, ?> box = (Map<?, ?>) call("tryFaceDetect", image).value;
        assertEquals("0", box.get("left"));
        assertEquals("200", box.get("top"));
        assertEquals("600", box.get("right"));
        assertEquals("800", box.get("bottom"));
    }

    @Test
    public void saveImageWritesAJpeg() throws Exception {
        Map<?, ?> reply = (Map<?, ?>) call("saveImage", path("path", image("shot.png", 40, 30, Color.RED))).value;
        assertEquals(0, reply.get("error"));
        assertEquals("", reply.get("msg"));
        String saved = (String) reply.get("path");
        assertTrue(saved.endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(new File(saved).toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG source is saved as JPEG, keeping
        // its width of 40.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(40, BitmapFactory.decodeFile(saved).getWidth());
        // For a path that does not exist, the reply map has no path key.
        assertFalse(((Map<?, ?>) call("saveImage", path("path", "/no/such.png")).value).containsKey("path"));
    }

    @Test
    public void saveVideoPatchesTheMovieTimes() throws Exception {
        // The layout is an 8-byte ftyp, then a 36-byte moov whose only child is a 28-byte
        // version-0 mvhd. The mvhd holds zero version and flags, creation time 1, modification
        // time 2, timescale 600 and duration 0, so the creation time sits at byte 28.
        ByteBuffer mp4 = ByteBuffer.allocate(8 + 8 + 8 + 20);
        mp4.putInt(8).put("ftyp".getBytes());
        mp4.putInt(36).put("moov".getBytes());
        mp4.putInt(28).put("mvhd".getBytes()).putInt(0).putInt(1).putInt(2).putInt(600).putInt(0);
        File video = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), mp4.array());
        Map<?, ?> reply = (Map<?, ?>) call("saveVideo", path("path", video.getPath())).value;
        assertEquals(0, reply.get("error"));
        String saved = (String) reply.get("path");
        assertTrue(saved.endsWith(".mp4"));
        // In the saved copy, the two 32-bit times, read unsigned, must be within 86400 of the
        // value the test computes as now. The timescale 600 after them is untouched.
        try (RandomAccessFile copy = new RandomAccessFile(saved, "r")) {
            copy.seek(28);
            long now = System.currentTimeMillis() / 1000 + 2082844800L;
            assertEquals(now, Integer.toUnsignedLong(copy.readInt()), 86400);
            assertEquals(now, Integer.toUnsignedLong(copy.readInt()), 86400);
            assertEquals(600, copy.readInt());
        }
        // Byte 31 is the low byte of the original creation time 1, so the source file stays
        // unpatched and only the copy changes.
        assertEquals(1, Files.readAllBytes(video.toPath())[31]);
    }

    @Test
    public void mp4PatchFindsTheMovieHeaderPastLargeAndOpenEndedBoxes() throws Exception {
        File video = new File(activity.getCacheDir(), "large.mp4");
        // At offset 2^31, the mdat size written as an int is negative when read signed, and moov
        // starts beyond it. Finding moov therefore depends on reading that size unsigned.
        long mdat = 0x80000000L;
        try (RandomAccessFile mp4 = new RandomAccessFile(video, "rw")) {
            mp4.writeInt((int) mdat);
            mp4.writeBytes("mdat");
            mp4.seek(mdat);
            // Size 0 makes this moov run to the end of the file.
            mp4.writeInt(0);
            mp4.writeBytes("moov");
            // A 40-byte version-1 mvhd: version byte 1 with zero flags, 64-bit creation and
            // modification times 1 and 2, timescale 600 and a 64-bit duration. The times start at
            // mdat plus 20, after the 8-byte moov header, the 8-byte mvhd header and 4 bytes of
            // version and flags.
            mp4.writeInt(40);
            mp4.writeBytes("mvhd");
            mp4.writeInt(1 << 24);
            mp4.writeLong(1);
            mp4.writeLong(2);
            mp4.writeInt(600);
            mp4.writeLong(0);
        }
        Mp4Patcher.patchTimestamps(video.getPath());
        try (RandomAccessFile mp4 = new RandomAccessFile(video, "r")) {
            mp4.seek(mdat + 20);
            long now = System.currentTimeMillis() / 1000 + 2082844800L;
            assertEquals(now, mp4.readLong(), 86400);
            assertEquals(now, mp4.readLong(), 86400);
            assertEquals(600, mp4.readInt());
        } finally {
            // The file is over 2^31 bytes long, so it is removed before being reused for the next
            // check.
            video.delete();
        }

        // A file holding only an ftyp box has no moov to patch, yet saveVideo still returns a
        // path.
        Files.write(video.toPath(), ByteBuffer.allocate(8).putInt(8).put("ftyp".getBytes()).array());
        assertNotNull(((Map<?, ?>) call("saveVideo", path("path", video.getPath())).value).get("path"));
    }

    @Test
    public void videoMetadata() throws Exception {
        String video = new File(activity.getCacheDir(), "meta.mp4").getPath();
        // The retriever answers only for metadata and frames registered under this path, so no
        // file is written for it.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        String thumb = new File(activity.getCacheDir(), "thumb.jpg").getPath();
        Map<String, Object> thumbArguments = path("videoPath", video);
        thumbArguments.put("catchPath", thumb);

        assertEquals(true, call("isVideo", path("videoPath", video)).value);
        // Rotation 90 comes back as an int, while the duration comes back as the string "1500".
        assertEquals(90, call("getOrientation", path("path", video)).value);
        assertEquals("1500", call("getMediaDuration", path("mediaPath", video)).value);
        // getVideoThumb writes the registered frame to catchPath and returns that path, and the
        // written file decodes as an image.
        assertEquals(thumb, call("getVideoThumb", thumbArguments).value);
        assertNotNull(BitmapFactory.decodeFile(thumb));
        Map<?, ?> size = (Map<?, ?>) call("getVideoSize", path("videoPath", video)).value;
        assertEquals("640", size.get("width"));
        assertEquals("480", size.get("height"));
    }

    @Test
    public void unreadableMediaGivesNothing() throws Exception {
        // Nothing is registered for this path, so each method falls back to false, 0, "0" or a
        // width of "0".
        String other = new File(activity.getCacheDir(), "other.mp4").getPath();
        assertEquals(false, call("isVideo", path("videoPath", other)).value);
        assertEquals(0, call("getOrientation", path("path", other)).value);
        assertEquals("0", call("getMediaDuration", path("mediaPath", "")).value);
        Map<?, ?> size = (Map<?, ?>) call("getVideoSize", path("videoPath", other)).value;
        assertEquals("0", size.get("width"));
    }

    @Test
    public void grayMaskClearsWhereBlackAndTransPercentCountsIt() throws Exception {
        String original = image("original.png", 40, 40, Color.BLUE);
        // The mask is half the original's size: its left half (x below 10) is black and the rest
        // is white.
        Bitmap mask = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.WHITE);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 20; y++) {
                mask.setPixel(x, y, Color.BLACK);
            }
        }
        String gray = write("gray.png", mask);
        Map<String, Object> arguments = path("oriImagePath", original);
        arguments.put("grayImagePath", gray);
        assertEquals(true, call("composeGrayMask", arguments).value);
        // The mask file is overwritten by the composed image at the original's 40 by 40. Pixel (2,
        // 20) lies in the scaled-up black half and is fully transparent, while (37, 20) keeps the
        // original blue.
        Bitmap composed = BitmapFactory.decodeFile(gray);
        assertEquals(40, composed.getWidth());
        assertEquals(0, Color.alpha(composed.getPixel(2, 20)));
        assertEquals(Color.BLUE, composed.getPixel(37, 20));
        // Half the composed pixels are transparent, so the percentage is 50 within 5; the fully
        // opaque original gives exactly 0.
        float percent = (float) call("getImageTransPercent", path("savePath", gray)).value;
        assertEquals(50f, percent, 5f);
        assertEquals(0f, (float) call("getImageTransPercent", path("savePath", original)).value, 0f);
    }
}
