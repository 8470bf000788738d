/*
 * Completes a resumable upload: failures from the SDK go straight to notifyFailure, while a
 * reported success is checked in two steps before notifySuccess. First the client and server CRC64
 * values must match, else error -3 is reported. Then, if checkExists is set, the object must be
 * found in the bucket under the request's key. Both steps run in onSuccess, so their outcome
 * decides the single reply for the call.
 */
package app.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.alibaba.sdk.android.oss.exception.InconsistentException;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

class ResumableUploadCallback implements OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult> {
    final AliOssPlugin plugin;
    final HashMap arguments;
    final  MethodChannel.Result result;

    /**
     * Taken from uploadCompleteCheck; false skips the extra lookup and accepts the upload result.
     */
    final boolean checkExists;
    /**
     * Same client that did the upload, so the lookup uses its endpoint and credentials.
     */
    final  OSS oss;

    ResumableUploadCallback(AliOssPlugin plugin, HashMap arguments, MethodChannel.Result result, boolean checkExists, OSS oss){
        this.plugin = plugin;
        this.arguments = arguments;
        this.result = result;
        this.checkExists = checkExists;
        this.oss = oss;
    }

    @Override
    public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
        plugin.notifyFailure(clientException,serviceException,null, arguments, result);
    }

    @Override
    public void onSuccess(ResumableUploadRequest request, ResumableUploadResult uploadResult) {
        // Changed only on a checksum mismatch; working on a copy keeps the shared arguments map
        // unchanged.
        HashMap arg = new HashMap(arguments);
        try {
            OSSUtils.checkChecksum(uploadResult.getClientCRC(), uploadResult.getServerCRC(), uploadResult.getRequestId());
        } catch (InconsistentException inconsistentEx) {
            inconsistentEx.printStackTrace();

            arg.put("error",-3);
            arg.put("msg", inconsistentEx.getMessage());
            arg.put("reason", inconsistentEx.getMessage());

            // With both exceptions null, notifyFailure keeps this -3 instead of overwriting it.
            plugin.notifyFailure(null,null, uploadResult.getRequestId(), arg, result);
            return;
        }

        try {
            if (checkExists) {
                if (oss.doesObjectExist(request.getBucketName(), request.getObjectKey())) {
                    plugin.notifySuccess(uploadResult, uploadResult.getETag(), arg, result);
                } else {
                    // Object missing after upload: the plain arguments carry no error, giving -1
                    // with the upload's request id.
                    plugin.notifyFailure(null, null, uploadResult.getRequestId(), arguments, result);
                }
            } else {
                plugin.notifySuccess(uploadResult, uploadResult.getETag(), arg, result);
            }
        } catch (ClientException clientException) {
            clientException.printStackTrace();
            plugin.notifyFailure(clientException,null,null, arguments, result);
        } catch (ServiceException serviceException) {
            serviceException.printStackTrace();
            plugin.notifyFailure(null,serviceException,null, arguments, result);
        }
    }
}
