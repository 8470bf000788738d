package media.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class MediaFileUtil {

    /**
     * Writes the image as a new JPEG in Pictures/folder and registers it with the gallery. Null
     * when the source can't be decoded or the copy can't be written.
     */
    public static String saveImageToGallery(Context context, String folder, String path, String description) {
        Bitmap bitmap;
        try {
            bitmap = BitmapUtil.loadBitmap(context.getContentResolver(), Uri.fromFile(new File(path)));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        if (bitmap == null || !(dir.isDirectory() || dir.mkdirs())) {
            return null;
        }
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        register(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES + "/" + folder, file, "image/jpeg", description);
        return file.getPath();
    }

    /**
     * Copies the MP4 to Movies/folder, patches its mvhd times to now so the gallery sorts it as
     * new, and registers it. Null when the source is missing or can't be copied.
     */
    public static String saveVideoToGallery(Context context, String folder, String path, String description) {
        File source = new File(path);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), folder);
        if (!source.isFile() || !(dir.isDirectory() || dir.mkdirs())) {
            return null;
        }
        File file = new File(dir, System.currentTimeMillis() + ".mp4");
        try {
            Files.copy(source.toPath(), file.toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Mp4Patcher.patchTimestamps(file.getPath());
        register(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES + "/" + folder, file, "video/mp4", description);
        return file.getPath();
    }

    private static void register(Context context, Uri collection, String relativePath, File file, String mimeType, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
        context.getContentResolver().insert(collection, values);
    }

    /**
     * The metadata values of the media file for the keys, read through one retriever; null where
     * the decoder can't read one.
     */
    private static String[] extractMetadata(String path, int... keys) {
        String[] values = new String[keys.length];
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            for (int i = 0; i < keys.length; i++) {
                values[i] = retriever.extractMetadata(keys[i]);
            }
        } catch (Exception e) {
            // The values not read stay null.
        }
        return values;
    }

    private static long toNumber(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isVideo(String path) {
        return "yes".equals(extractMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)[0]);
    }

    /**
     * Rotation in degrees.
     */
    public static int getOrientation(String path) {
        return (int) toNumber(extractMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)[0]);
    }

    /**
     * Duration in milliseconds.
     */
    public static long getDuration(String path) {
        return toNumber(extractMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION)[0]);
    }

    public static VideoSize getVideoSize(String path) {
        String[] size = extractMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        return new VideoSize((int) toNumber(size[0]), (int) toNumber(size[1]));
    }

    /**
     * Writes the frame at time 0 as JPEG to thumbPath; nothing when there is no frame.
     */
    public static void saveVideoThumb(String videoPath, String thumbPath) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame != null) {
                try (FileOutputStream out = new FileOutputStream(thumbPath)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
