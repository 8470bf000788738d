package media.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    /**
     * Null when the Uri does not name an image; a missing file throws.
     */
    public static Bitmap loadBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Share of fully transparent pixels, 0 to 100, once the image is scaled so that its longer
     * side is at most size; 0 when the file can't be decoded.
     */
    public static float getTransPercent(String path, int size) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return 0;
        }
        float scale = Math.min(1f, size / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        int transparent = 0;
        for (int pixel : pixels) {
            if (Color.alpha(pixel) == 0) {
                transparent++;
            }
        }
        return transparent * 100f / pixels.length;
    }

    /**
     * The gray image masks the original: scaled to its size, its gray level becomes the alpha of
     * a copy of the original (white keeps, black clears), written as PNG to savePath.
     */
    public static boolean composeGrayMask(Bitmap original, Bitmap grayMask, String savePath) {
        if (original == null || grayMask == null) {
            return false;
        }
        int width = original.getWidth();
        int height = original.getHeight();
        Bitmap mask = Bitmap.createScaledBitmap(grayMask, width, height, true);
        int[] pixels = new int[width * height];
        int[] maskPixels = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);
        mask.getPixels(maskPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int m = maskPixels[i];
            int gray = (Color.red(m) * 299 + Color.green(m) * 587 + Color.blue(m) * 114) / 1000;
            pixels[i] = (pixels[i] & 0x00FFFFFF) | (gray << 24);
        }
        Bitmap composed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        composed.setPixels(pixels, 0, width, 0, 0, width, height);
        try (FileOutputStream out = new FileOutputStream(savePath)) {
            return composed.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
