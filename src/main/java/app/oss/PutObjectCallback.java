/*
 * Receives the outcome of a single put upload and turns it into a plugin notification. On success
 * it first compares client and server CRC64 values, and a mismatch is reported as error -3 through
 * notifyFailure. Otherwise, when checkExists is set, it asks the same client whether the object is
 * now present and reports success only if so. SDK failures and exceptions from that lookup go to
 * notifyFailure with the matching exception.
 */
package app.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.alibaba.sdk.android.oss.exception.InconsistentException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

class PutObjectCallback implements OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    final AliOssPlugin plugin;
    final HashMap arguments;
    final  MethodChannel.Result result;

    /**
     * Set from uploadCompleteCheck; when true a success also needs a positive existence check.
     */
    final boolean checkExists;
    /**
     * The client that ran the upload, reused for the existence check.
     */
    final  OSS oss;

    PutObjectCallback(AliOssPlugin plugin, HashMap arguments, MethodChannel.Result result, boolean checkExists, OSS oss){
        this.plugin = plugin;
        this.arguments = arguments;
        this.result = result;
        this.checkExists = checkExists;
        this.oss = oss;
    }

    @Override
    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
        plugin.notifyFailure(clientException,serviceException,null, arguments, result);

    }

    @Override
    public void onSuccess(PutObjectRequest request, PutObjectResult uploadResult) {
        // A copy, so error fields added on a checksum mismatch never touch the caller's arguments
        // map.
        HashMap arg = new HashMap(arguments);
        try {
            OSSUtils.checkChecksum(uploadResult.getClientCRC(), uploadResult.getServerCRC(), uploadResult.getRequestId());
        } catch (InconsistentException inconsistentEx) {
            inconsistentEx.printStackTrace();

            arg.put("error",-3);
            arg.put("msg", inconsistentEx.getMessage());
            arg.put("reason", inconsistentEx.getMessage());

            // Neither exception is passed, so the -3 placed in the copy survives notifyFailure.
            plugin.notifyFailure(null,null, uploadResult.getRequestId(), arg, result);
            return;
        }

        try {
            if (checkExists) {
                if (oss.doesObjectExist(request.getBucketName(), request.getObjectKey())) {
                    plugin.notifySuccess(uploadResult, uploadResult.getETag(), arg, result);
                } else {
                    // These arguments hold no error, so this becomes error -1, 'upload fail', with
                    // the upload's request id.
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
