// Stand-in for ML Kit's face detection entry point (no served package does face detection). Its
// detectors report the faces that the run registered here (none by default), or fail with the
// exception the run registered.
package com.google.mlkit.vision.face;

import com.google.mlkit.common.MlKitException;

import java.util.ArrayList;
import java.util.List;

public class FaceDetection {
    static volatile List<Face> faces = new ArrayList<>();
    static volatile MlKitException failure;

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }

    /** Only a test's or the example's own call registers faces. */
    public static void setFaces(List<Face> registered) {
        faces = new ArrayList<>(registered);
    }

    /** A failure for every detection after it; null clears it. */
    public static void setFailure(MlKitException exception) {
        failure = exception;
    }
}
