// Stand-in for ML Kit's face detector (no served package does face detection).
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    FaceDetector() {
    }

    /**
     * The image is ignored, unlike ML Kit; the task comes back already complete.
     */
    public Task<List<Face>> process(InputImage image) {
        MlKitException failure = FaceDetection.failure;
        if (failure != null) {
            return Tasks.forException(failure);
        }
        return Tasks.forResult(new ArrayList<>(FaceDetection.faces));
    }

    public void close() {
    }
}
