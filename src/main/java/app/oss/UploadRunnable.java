/*
 * Holds every argument of one upload in final fields, so the work can be handed to another thread
 * as a plain Runnable. When run is called on that thread, it passes all of them unchanged to the
 * plugin's uploadObject, together with the Flutter result that call is to answer.
 */
package app.oss;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * Runs one upload off the calling thread with the arguments it was built with.
 */
class UploadRunnable implements Runnable {
    private final AliOssPlugin plugin;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;
    private final String endpoint;
    private final Integer taskId;
    private final boolean resumable;
    private final String bucket;
    private final String filekey;
    private final String filepath;
    private final int partSize;
    /**
     * A raw HashMap of the call's other arguments, forwarded to uploadObject as it is.
     */
    private final HashMap arguments;
    private final MethodChannel.Result result;
    private final boolean uploadCompleteCheck;

    UploadRunnable(AliOssPlugin plugin, String accessKeyId, String accessKeySecret, String securityToken, String endpoint, Integer taskId, boolean resumable, String bucket, String filekey, String filepath, int partSize, HashMap arguments, MethodChannel.Result result, boolean uploadCompleteCheck) {
        this.plugin = plugin;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        this.endpoint = endpoint;
        this.taskId = taskId;
        this.resumable = resumable;
        this.bucket = bucket;
        this.filekey = filekey;
        this.filepath = filepath;
        this.partSize = partSize;
        this.arguments = arguments;
        this.result = result;
        this.uploadCompleteCheck = uploadCompleteCheck;
    }

    @Override
    public void run() {
        // The only work here is forwarding, so the thread that calls run is the thread
        // uploadObject runs on.
        plugin.uploadObject(accessKeyId, accessKeySecret, securityToken, endpoint, taskId, resumable, bucket, filekey, filepath, partSize, arguments, result, uploadCompleteCheck);
    }
}
