/*
 * Bridges a Flutter method channel named ali_oss to the Alibaba Cloud OSS Android SDK, answering
 * doesObjectExist and putObject calls. An existence check builds a one-off client and replies once
 * the check returns. putObject reads its arguments, picks a plain or resumable upload and hands
 * the work to an UploadRunnable on a new thread. uploadObject registers its client in ossClients
 * under the taskId, sends progress as uploadProccess events and leaves the outcome to
 * PutObjectCallback or ResumableUploadCallback. Those report through notifySuccess or
 * notifyFailure, which post to the main looper to send a completed event, answer the original call
 * with the same map and drop the client.
 */
package app.oss;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AliOssPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {

    /**
     * Created anew on every activity attach; replies and the uploadProccess and completed events
     * all go through it.
     */
    private MethodChannel channel;
    private Activity activity;
    /**
     * Application context from the engine binding, used for the cache directory and for building
     * OSS clients.
     */
    private Context context;
    /**
     * Set when the engine attaches and cleared when it detaches; the activity callbacks read the
     * messenger and application context from it, so the engine must be attached first.
     */
    private FlutterPlugin.FlutterPluginBinding pluginBinding;
    /**
     * One OSS client per running upload, keyed by taskId; entries are removed when the result is
     * sent. Upload threads add entries while the UI thread removes them, so access is synchronized.
     */
    private Map<Integer, OSS> ossClients = Collections.synchronizedMap(new HashMap<>());
    /**
     * Replies and events go through the main looper, which is there even while no activity is
     * attached, as during a configuration change.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns the app's private cache directory, under which resumable uploads keep their record
     * folder.
     */
    private String getCachePath() {
        return context.getCacheDir().getPath();
    }

    /**
     * Stores the context and activity, then registers this object as handler of a new channel on
     * the given messenger, so a reattach replaces the previous channel object.
     */
    private void initChannel(Context context, Activity activity, BinaryMessenger binaryMessenger) {
        this.context = context;
        this.activity = activity;
        channel = new MethodChannel(binaryMessenger, "ali_oss");
        channel.setMethodCallHandler(this);
    }

    /**
     * Result map order matters: taskId and requestId first, then every call argument over them,
     * then error, msg and reason last so they win. Service errors are -2, client or unknown errors
     * -1; with neither exception, an error already in the arguments (-3, a checksum mismatch) is
     * kept.
     */
    final void notifyFailure(ClientException clientException, ServiceException serviceException, String requestId, HashMap<String,Object> arguments, MethodChannel.Result result) {
        Log.d("putObject onFailure", arguments+"");
        Log.d("putObject onFailure", serviceException+"");
        Log.d("putObject onFailure", clientException+"");

        final Integer taskId = (Integer) arguments.get("taskId");
        final Map map = new HashMap<>();
        map.put("taskId",taskId);
        // The server's own request id takes precedence; otherwise the caller's id is used, and an
        // empty string when that is null too.
        if  (serviceException != null && serviceException.getRequestId() != null) {
            map.put("requestId",serviceException.getRequestId());
        } else {
            map.put("requestId", requestId != null ? requestId : "");

        }

        map.putAll(arguments);

        if (serviceException != null) {
            map.put("error",-2);
            map.put("msg", serviceException.getMessage());
            map.put("reason", serviceException.getRawMessage());
        } else if (clientException != null) {
            clientException.printStackTrace();
            map.put("error", -1);
            map.put("msg", clientException.getMessage());
            map.put("reason", clientException.getMessage());
        } else if (!map.containsKey("error")) {
            map.put("error", -1);
            map.put("msg","upload fail");
            map.put("reason", "upload fail");
        }

        // The event and the reply carry the same map; the client is removed only after both are
        // sent on the main thread, and a Flutter result can be answered only once per call.
        mainHandler.post(()->{
            Log.e("uploadFail", map.toString());
            channel.invokeMethod("completed", map);
            result.success(map);
            ossClients.remove(taskId);
        });

    }

    /**
     * Builds the reply from every call argument, then overwrites taskId, eTag and requestId with
     * the upload's values, so an eTag sent from Dart never survives into the reply.
     */
    final void notifySuccess(OSSResult uploadResult, String eTag, HashMap<String, Object> arguments, MethodChannel.Result result) {
        Log.d("PutObject", "UploadSuccess");

        final Integer taskId = (Integer) arguments.get("taskId");
        final Map map = new HashMap<>();
        map.putAll(arguments);
        map.put("taskId" , taskId);
        map.put("eTag", eTag);
        map.put("requestId", uploadResult.getRequestId());

        mainHandler.post(()->{
            channel.invokeMethod("completed", map);
            result.success(map);
            ossClients.remove(taskId);
        });

    }

    /**
     * Answers doesObjectExist with a fresh client built from the STS credentials map, reading the
     * object key from 'key'; any exception from the check is swallowed, so the reply is false
     * rather than an error.
     */
    public void checkObjectExists(HashMap<String, Object> arguments,  MethodChannel.Result result) {
        String endpoint = (String) arguments.get("endpoint");
        String bucket = (String) arguments.get("bucket");
        Map credentials = (Map) arguments.get("credentials");
        String securityToken = (String) credentials.get("SecurityToken");
        String accessKeySecret = (String) credentials.get("AccessKeySecret");
        String accessKeyId = (String) credentials.get("AccessKeyId");
        final String filekey = (String) arguments.get("key");



        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId,accessKeySecret,securityToken);

        OSS oss = new OSSClient(context, endpoint, credentialProvider);

        boolean doesObjectExist = false;
        try {
            doesObjectExist = oss.doesObjectExist(bucket, filekey);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        result.success(doesObjectExist);

    }

    /**
     * Builds a client with 15000 ms connect and socket timeouts and three retries, registers it
     * under taskId, then starts a resumable or single put upload whose callback reports the
     * result; the calling thread is held until a resumable upload finishes, while a put returns as
     * soon as it is queued.
     */
    public void uploadObject(String accessKeyId,
                             String accessKeySecret,
                             String token,
                             String endpoint,
                             Integer taskId,
                             boolean isResumable,
                             String bucket,
                             String filekey,
                             String filepath,
                             int partSize,
                             HashMap arguments,
                             MethodChannel.Result result,
                             boolean uploadCompleteCheck) {

        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId,accessKeySecret,token);

        ClientConfiguration conf = ClientConfiguration.getDefaultConf();

        conf.setConnectionTimeout(1000 * 15);
        conf.setSocketTimeout(1000 * 15);
        conf.setMaxErrorRetry(3);

        OSS oss = new OSSClient(context, endpoint, credentialProvider, conf);

        // Registered before any failure path, so notifyFailure can still remove the entry.
        ossClients.put(taskId, oss);

        if (isResumable) {

            // Resumable uploads keep their progress records in this cache directory.
            String record_directory = getCachePath() + "/oss_record/";

            // If the record directory cannot be made, the generic failure is reported and no
            // upload starts.
            if (!FileUtils.ensureDirs(record_directory)) {
                notifyFailure(null, null, null, arguments, result);
                return;
            }
            ResumableUploadRequest resumableUploadRequest = new ResumableUploadRequest(bucket, filekey, filepath, record_directory);
            // Keeps the parts already on the server when the upload is cancelled, so the record
            // file can resume it later.
            resumableUploadRequest.setDeleteUploadOnCancelling(Boolean.FALSE);
            resumableUploadRequest.setPartSize(partSize);
            // CRC64 on both sides lets the callback compare client and server checksums after the
            // upload.
            resumableUploadRequest.setCRC64(OSSRequest.CRC64Config.YES);
            resumableUploadRequest.setProgressCallback((request, currentSize, totalSize) -> {
                Log.e("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);

                // A new map per tick, since the posted lambda reads it later on the main thread.
                final Map map = new HashMap<>();
                map.put("currentSize", currentSize);
                map.put("totalSize", totalSize);
                map.put("taskId", taskId);

                mainHandler.post(() -> channel.invokeMethod("uploadProccess", map));

            });

            OSSAsyncTask task = oss.asyncResumableUpload(resumableUploadRequest, new ResumableUploadCallback(this,arguments,result,uploadCompleteCheck, oss));
            // Blocks this worker thread until the resumable upload ends, so the thread lives as
            // long as the upload.
            task.waitUntilFinished();

        } else {
            PutObjectRequest put = new PutObjectRequest(bucket, filekey, filepath);
            put.setCRC64(OSSRequest.CRC64Config.YES);
            put.setProgressCallback(( request,  currentSize,  totalSize) -> {

                final Map map = new HashMap<>();
                map.put("currentSize", currentSize);
                map.put("totalSize", totalSize);
                map.put("taskId",taskId);

                mainHandler.post(()-> channel.invokeMethod("uploadProccess", map));

            });
            // Returns at once; the callback fires later with the outcome.
            oss.asyncPutObject(put, new PutObjectCallback(this,arguments,result,uploadCompleteCheck,oss));
        }
    }

    /**
     * Reads the putObject arguments, decides the upload mode and starts the work on a new thread,
     * so the reply arrives later through result; isResumable and uploadCompleteCheck must be
     * present, since unboxing a missing Boolean throws.
     */
    public void startPutObject(HashMap<String,Object> arguments, MethodChannel.Result result) {
        String endpoint = (String) arguments.get("endpoint");
        String bucket = (String) arguments.get("bucket");
        final String filekey = (String) arguments.get("filekey");
        final Integer taskId = (Integer) arguments.get("taskId");
        final String filepath = (String) arguments.get("filepath");
        final boolean isResumable = (boolean) arguments.get("isResumable");
        final boolean uploadCompleteCheck = (boolean) arguments.get("uploadCompleteCheck");


        Map credentials = (Map) arguments.get("credentials");
        String securityToken = (String) credentials.get("SecurityToken");
        String accessKeySecret = (String) credentials.get("AccessKeySecret");
        String accessKeyId = (String) credentials.get("AccessKeyId");


        File file = new File(filepath);

        // 100 * 1024 = 102400 bytes, used both as part size and as the resumable threshold; e.g. a
        // 50 KB file (51200 bytes) with isResumable true still goes as a plain put.
        final int partSize = 100 * 1024;

        // Only files larger than one part are uploaded resumably.
        boolean resumable = isResumable && file.length() > partSize;

        UploadRunnable runnable = new UploadRunnable(this, accessKeyId, accessKeySecret, securityToken, endpoint, taskId, resumable, bucket, filekey, filepath, partSize, arguments, result, uploadCompleteCheck);

        new Thread(runnable).start();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The channel is built only once an activity exists.
        initChannel(pluginBinding.getApplicationContext(), binding.getActivity(), pluginBinding.getBinaryMessenger());
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        pluginBinding = binding;
    }

    @Override
    public void onDetachedFromActivity() {
        // Only the activity reference is dropped; the channel stays registered so running uploads
        // can still post to it.
        activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the binding is cleared; the channel and any running uploads are left as they are.
        pluginBinding = null;
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Unknown method names get notImplemented; both known calls expect their arguments as a
        // map.
        switch (call.method) {
            case "doesObjectExist":
                checkObjectExists((HashMap<String, Object>) call.arguments,result);
                break;
            case "putObject":
                startPutObject((HashMap<String, Object>) call.arguments, result);
                 break;
            default:
                result.notImplemented();
                break ;
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Rebuilds the channel after a configuration change, replacing the one made on first
        // attach.
        initChannel(pluginBinding.getApplicationContext(),binding.getActivity(), pluginBinding.getBinaryMessenger());
    }
}
