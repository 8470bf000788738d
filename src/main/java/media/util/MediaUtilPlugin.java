/*
 * Exposes media helpers to Dart over the "media_util" method channel: saving images and videos to
 * the gallery, reading video duration, size, orientation and thumbnails, image mask work, and ML
 * Kit face detection on a file path. Every method except getPlatformVersion and unknown names is
 * handed to a shared thread pool through submit, and its reply is posted back to the main thread
 * through mainHandler. The channel and the context it uses are set only in setupChannel, which
 * runs when an activity attaches or reattaches. Face detection loads and downscales the bitmap,
 * runs the detector asynchronously, maps the largest box back to original pixels, and recycles the
 * bitmaps and closes the detector in whichever listener fires.
 */
package media.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaUtilPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * Kept from engine attach so the activity callbacks can read its messenger and application
     * context. It must be set before onAttachedToActivity runs, which Flutter's callback order
     * gives.
     */
    private FlutterPluginBinding pluginBinding;
    /**
     * Holds the application context, not the activity, and is set by setupChannel. The worker
     * lambdas use it for the content resolver and the package name.
     */
    private Context context;
    /**
     * Holds the current activity and is replaced on every attach or reattach.
     */
    private Activity activity;
    /**
     * A new channel is created by each setupChannel call.
     */
    private MethodChannel channel;

    /**
     * Shared by all plugin instances. A cached pool starts a new thread when none is idle, so
     * several slow calls, such as thumbnail extraction, run in parallel instead of queueing.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Flutter requires Result methods to be called on the platform main thread, so every reply
     * from a worker thread is posted through this handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Only stored here. The channel is built later in setupChannel because it also needs the
        // activity.
        pluginBinding = binding;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        pluginBinding = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Reads pluginBinding, so this depends on onAttachedToEngine having run first.
        setupChannel(pluginBinding.getApplicationContext(), binding.getActivity(),
            pluginBinding.getBinaryMessenger());
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // After a configuration change the new activity gets a fresh channel on the same
        // messenger, and that channel's handler replaces the one registered before.
        setupChannel(pluginBinding.getApplicationContext(), binding.getActivity(),
            pluginBinding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {}

    @Override
    public void onDetachedFromActivity() {}

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // getPlatformVersion answers inline on the calling thread. Every other known name runs
        // inside submit on a worker thread and replies through mainHandler. Unknown names get
        // notImplemented.
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            case "tryFaceDetect":
                // The argument is the image path itself, not a map. A null or non-string argument
                // throws inside submit and becomes an "error" reply.
                submit(result, () -> {
                    detectFaces((String) call.arguments, true, result);
                });
                break;
            case "faceDetect":
                submit(result, () -> {
                    detectFaces((String) call.arguments, false, result);
                });
                break;
            case "saveImage":
                submit(result, ()->{
                    String imgPath = call.argument("path");
                    // A null return still gives a success reply with error 0 and an empty msg;
                    // only the "path" key is left out of the map.
                    String jpgPath = MediaFileUtil.saveImageToGallery(context,
                        context.getPackageName(),
                        imgPath,
                        "desc");
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("error", 0);
                    resultMap.put("msg", "");

                    if (jpgPath != null) {
                        resultMap.put("path", jpgPath);
                    }

                    mainHandler.post(() -> {
                        result.success(resultMap);
                    });
                });
                break;
            case "saveVideo":
                submit(result, ()->{
                    String videoPath = call.argument("path");
                    String mp4Path = MediaFileUtil.saveVideoToGallery(context,
                        context.getPackageName(),
                        videoPath,
                        "desc");
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("error", 0);
                    resultMap.put("msg", "");

                    // As in saveImage, a null mp4Path only drops the "path" key, and error stays
                    // 0.
                    if (mp4Path != null) {
                        resultMap.put("path", mp4Path);
                    }

                    mainHandler.post(() -> {
                        result.success(resultMap);
                    });
                });
                break;
            case "isVideo":
                submit(result, () -> {
                    String videoPath = call.argument("videoPath");
                    // The map key here is "videoPath", unlike the "path" key that saveVideo and
                    // getOrientation read.
                    boolean isVideo = MediaFileUtil.isVideo(videoPath);

                    mainHandler.post(() -> {
                        result.success(isVideo);
                    });
                });
                break;
            case "getOrientation":
                submit(result, () -> {
                    String videoPath = call.argument("path");
                    // The degree comes straight from MediaFileUtil and is sent as an int.
                    int degree = MediaFileUtil.getOrientation(videoPath);

                    mainHandler.post(() -> {
                        result.success(degree);
                    });
                });
                break;
            case "getImageTransPercent":
                submit(result, ()->{
                    String savePath = call.argument("savePath");
                    // The percentage is sent back as a float.
                    float percent = BitmapUtil.getTransPercent(savePath, 200);

                    mainHandler.post(() -> {
                        result.success(percent);
                    });
                });
                break;
            case "composeGrayMask":
                submit(result, ()->{
                    String originalImagePath = call.argument("oriImagePath");
                    String grayImagePath = call.argument("grayImagePath");
                    boolean compose;
                    // Both paths must be non-empty. Otherwise nothing is decoded and the reply is
                    // false. The gray image path is also passed on as the third argument to
                    // composeGrayMask.
                    if (!TextUtils.isEmpty(originalImagePath) && !TextUtils.isEmpty(grayImagePath)) {
                        // decodeFile returns null for a file it cannot decode, and such nulls are
                        // passed on to composeGrayMask unchanged.
                        Bitmap oriImage = BitmapFactory.decodeFile(originalImagePath);
                        Bitmap grayImage = BitmapFactory.decodeFile(grayImagePath);
                        compose = BitmapUtil.composeGrayMask(oriImage,
                            grayImage,
                            grayImagePath);
                    } else {
                        compose = false;
                    }

                    mainHandler.post(() -> {
                        result.success(compose);
                    });
                });
                break;
            case "getMediaDuration":
                submit(result, () -> {
                    String mediaPath = call.argument("mediaPath");
                    String duration;

                    // An empty path gives "0" without opening any file, so the reply is always a
                    // string.
                    if (!TextUtils.isEmpty(mediaPath)) {
                        // 将 duration 转换为 String 类型
                        duration = MediaFileUtil.getDuration(mediaPath)+"";

                    } else {
                        duration = "0";
                    }

                    // 在主线程中执行
                    mainHandler.post(() -> {
                        // 返回结果
                        result.success(duration);
                    });
                });
                break;
            case "getVideoThumb":
                submit(result, () -> {
                    String videoPath = call.argument("videoPath");
                    String catchPath = call.argument("catchPath");
                    String thumbPath;

                    // The reply is catchPath once saveVideoThumb returns. If either path is empty,
                    // there is no thumbnail call and the reply is "".
                    if (!TextUtils.isEmpty(videoPath) && !TextUtils.isEmpty(catchPath)) {
                        MediaFileUtil.saveVideoThumb(videoPath, catchPath);
                        thumbPath = catchPath;

                    } else {
                        thumbPath = "";
                    }

                    // 在主线程中执行
                    mainHandler.post(() -> {
                        // 返回结果
                        result.success(thumbPath);
                    });
                });
                break;
            case "getVideoSize":
                submit(result, () -> {
                    String videoPath = call.argument("videoPath");
                    Map<String, Object> sizeMap = new HashMap<>();
                    // Width and height are sent as strings. An empty path gives "0" for both
                    // without reading the video.
                    if (!TextUtils.isEmpty(videoPath)) {
                        VideoSize videoSize = MediaFileUtil.getVideoSize(videoPath);
                        sizeMap.put("width", String.valueOf(videoSize.getWidth()));
                        sizeMap.put("height", String.valueOf(videoSize.getHeight()));
                    } else {
                        sizeMap.put("width", "0");
                        sizeMap.put("height", "0");
                    }

                    // 在主线程中执行
                    mainHandler.post(() -> {
                        // 返回结果
                        result.success(sizeMap);
                    });
                });
                break;
            default:
                result.notImplemented();
        }
    }

    private void setupChannel(Context context, Activity activity, BinaryMessenger messenger) {
        this.context = context;
        this.activity = activity;
        // The name must match the one the Dart side opens. Calling this again registers this
        // handler on a new channel object.
        channel = new MethodChannel(messenger, "media_util");
        channel.setMethodCallHandler(this);

    }

    /**
     * With isCheck true (tryFaceDetect) the reply is the largest face box in original-image
     * pixels, or the all-zero box when none is found. With isCheck false (faceDetect) the reply is
     * true/false, or error "14".
     */
    private void detectFaces(String path, boolean isCheck, MethodChannel.Result result) {
        // 记录开始时间
        long recognitionStartTime = System.currentTimeMillis();
        FaceDetectorOptions.Builder builder = new FaceDetectorOptions.Builder();
        builder.f(
            1
        );
        builder.d(
            1
        );
        builder.c(
            1);
        builder.b(
            1);
        // ML Kit skips faces whose head width is below a tenth of the image width.
        builder.setMinFaceSize(0.1f);

        // 创建选项
        FaceDetectorOptions options = builder.build();

        // 初始化人脸检测器
        FaceDetector detector = FaceDetection.getClient(
            options
        );

        // The detector created above is closed on every exit path: in both listeners and in the
        // no-image branch. The file path becomes a file URI so BitmapUtil.loadBitmap can open it
        // through the content resolver.
        Uri uri = Uri.fromFile(new File(path));
        Bitmap bitmap = null;
        Bitmap scaleBitmap = null;
        InputImage image = null;

        // bitmapScale is the factor from scaled pixels back to original pixels. It stays 1 when
        // the image is not scaled or fails to load.
        float bitmapScale = 1;
        try {
            bitmap = BitmapUtil.loadBitmap(
                this.context.getContentResolver(),
                uri
            );
            if (bitmap != null) {
                final int MAX_WIDTH  = 1080;  // 目标最大宽度
                final int MAX_HEIGHT = 1920;  // 目标最大高度
                // Each scale is source size over target size. A 1000x1500 image gives 0.93 and
                // 0.78, so it is passed through unscaled and bitmapScale stays 1.
                float widthScale =  bitmap.getWidth() / (float)MAX_WIDTH;
                float heightScale =  bitmap.getHeight() / (float)MAX_HEIGHT;
                // Using the larger ratio keeps the aspect ratio and fits both limits. A 2160x1920
                // image gives widthScale 2 and heightScale 1, so maxScale 2 shrinks it to
                // 1080x960, and face coordinates are later multiplied by 2.
                float maxScale = Math.max(widthScale, heightScale);
                // 未超过最大尺寸时不缩放，坐标比例保持为 1
                if (maxScale < 1) {
                    scaleBitmap = bitmap;
                } else {
                    int newWidth = (int) (bitmap.getWidth() / maxScale);
                    int newHeight = (int) (bitmap.getHeight() / maxScale);
                    // An image of exactly 1080x1920 gives maxScale 1 and also comes here, scaled
                    // to the same size.
                    scaleBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                    bitmapScale = maxScale;
                }

                // A rotation of 0 is passed, so the bitmap is read upright as loaded.
                image = InputImage.fromBitmap(scaleBitmap, 0);
            }
        } catch (IOException e) {
            // An IOException leaves image null. That leads to the no-face reply below, not an
            // error.
            e.printStackTrace();
        }

        // The listener lambdas need effectively final copies of these locals, which are reassigned
        // above.
        Bitmap finalBitmap = bitmap;
        float finalBitmapScale = bitmapScale;
        Bitmap finalScaleBitmap = scaleBitmap;
        if (image != null) {
            // process is asynchronous. detectFaces returns right after registering the listeners,
            // so the worker thread is freed before detection ends, and the reply comes later from
            // a listener.
            Task<List<Face>> tasks = detector.process(image);

            tasks.addOnSuccessListener((List<Face> faces) -> {
                long recognitionEndTime = System.currentTimeMillis();
                Log.d("MediaUtilPlugin", "MLKitDetect Success face size:" + faces.size());
                // 打印识别耗时
                Log.d("MediaUtilPlugin", "MLKitDetect Recognition time:" + (recognitionEndTime - recognitionStartTime) + "ms");

                boolean hasFaces = faces != null && !faces.isEmpty();

                if (hasFaces) {
                    if (isCheck) {
                        Rect bestFaceRect = null;
                        // Ties keep the first face found. Because maxArea starts at 0, a box with
                        // zero area is never chosen.
                        int maxArea = 0;

                        for (Face face : faces) {
                            // 计算面积
                            int area = face.getBoundingBox().width() * face.getBoundingBox().height();

                            // 更新最大面积和最佳人脸区域
                            if (area > maxArea) {
                                maxArea = area;
                                bestFaceRect = face.getBoundingBox();
                            }
                        }

                        // Reached only when every box has zero area. The reply is then null, not
                        // the all-zero box used when no face is found.
                        if (bestFaceRect == null) {
                            mainHandler.post(()->{
                                result.success(null);
                            });
                        } else {
                            Rect newRect = new Rect();
                            // Coordinates are clamped at 0 before scaling back by
                            // finalBitmapScale. Right and bottom are not limited to the image
                            // size.
                            newRect.left   = (int) (Math.max(bestFaceRect.left, 0) * finalBitmapScale);
                            newRect.top    = (int) (Math.max(bestFaceRect.top, 0) * finalBitmapScale);
                            newRect.right  = (int) (Math.max(bestFaceRect.right, 0) * finalBitmapScale);
                            newRect.bottom = (int) (Math.max(bestFaceRect.bottom, 0) * finalBitmapScale);
                            // With bitmapScale 2, a box of left 100, top -5, right 300, bottom 250
                            // becomes 200, 0, 600, 500.
                            Map<String, Object> resultMap = faceRect(newRect);

                            Log.d("MediaUtilPlugin", "FaceRect resultMap:" + resultMap);
                            mainHandler.post(()->{
                                result.success(resultMap);
                            });
                        }
                    } else {
                        mainHandler.post(()->{
                            // faceDetect reports only whether a face is present, so box sizes are
                            // not read.
                            result.success(true);
                        });
                    }
                } else {
                    if (isCheck) {
                        mainHandler.post(()->{
                            result.success(faceRect(new Rect(0, 0, 0, 0)));
                        });
                    } else {
                        mainHandler.post(()->{
                            result.success(false);
                        });
                    }
                }

                // 回收不再使用的 bitmap
                if (finalBitmap != null) {
                    // The replies hold only strings and booleans built before this point, so the
                    // bitmaps are no longer needed.
                    finalBitmap.recycle();
                }
                if (finalScaleBitmap != null) {
                    finalScaleBitmap.recycle();
                }
                // Releases the detector made at the start of this call.
                detector.close();
            }).addOnFailureListener((Exception e) -> {

                Log.e("MediaUtilPlugin", "MLKitDetect Failure:" + e);
                // Only an MlKitException turns the faceDetect reply into error "14". Any other
                // failure answers false.
                boolean isMlKitException = e instanceof MlKitException;

                if (isMlKitException) {
                    Log.e("MediaUtilPlugin", "MLKitDetect ErrorCode:" + ((MlKitException) e).getErrorCode());
                }

                // tryFaceDetect never replies with an error. A failure gives the same all-zero
                // box as finding no faces.
                if (isCheck) {
                    mainHandler.post(()->{
                        result.success(faceRect(new Rect(0, 0, 0, 0)));
                    });
                } else {
                    if (isMlKitException) {
                        mainHandler.post(()->{
                            result.error("14", "", "");
                        });
                    } else {
                        mainHandler.post(()->{
                            result.success(false);
                        });
                    }
                }

                // 回收不再使用的 bitmap
                if (finalBitmap != null) {
                    finalBitmap.recycle();
                }
                if (finalScaleBitmap != null) {
                    finalScaleBitmap.recycle();
                }
                detector.close();
            });
        } else {
            // No image means the file could not be loaded. The detector is closed without running,
            // and the reply matches the no-face case.
            detector.close();
            if (isCheck) {
                mainHandler.post(()->{
                    result.success(faceRect(new Rect(0, 0, 0, 0)));
                });
            } else {
                mainHandler.post(()->{
                    result.success(false);
                });
            }
        }
    }

    /**
     * A face box as tryFaceDetect replies with it, the all-zero box included. The values are sent
     * as strings, not numbers.
     */
    private static Map<String, Object> faceRect(Rect rect) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("left", String.valueOf(rect.left));
        resultMap.put("top", String.valueOf(rect.top));
        resultMap.put("right", String.valueOf(rect.right));
        resultMap.put("bottom", String.valueOf(rect.bottom));
        return resultMap;
    }

    /**
     * Runs the work on the executor. A runtime exception in it, such as one from a missing path,
     * is answered as an error instead of being kept in an unread Future.
     */
    private static void submit(MethodChannel.Result result, Runnable work) {
        executor.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                mainHandler.post(() -> {
                    // The message is the exception's toString text, and no details are sent.
                    result.error("error", String.valueOf(e), null);
                });
            }
        });
    }
}
