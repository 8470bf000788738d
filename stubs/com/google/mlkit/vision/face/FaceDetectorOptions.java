// Stand-in for ML Kit's face detector options (no served package does face detection).
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public final int performanceMode;
    public final int landmarkMode;
    public final int contourMode;
    public final int classificationMode;
    public final float minFaceSize;

    FaceDetectorOptions(Builder builder) {
        performanceMode = builder.performanceMode;
        landmarkMode = builder.landmarkMode;
        contourMode = builder.contourMode;
        classificationMode = builder.classificationMode;
        minFaceSize = builder.minFaceSize;
    }

    public static class Builder {
        private int performanceMode;
        private int landmarkMode;
        private int contourMode;
        private int classificationMode;
        private float minFaceSize;

        /** Performance mode. */
        public Builder f(int mode) {
            performanceMode = mode;
            return this;
        }

        /** Landmark mode. */
        public Builder d(int mode) {
            landmarkMode = mode;
            return this;
        }

        /** Contour mode. */
        public Builder c(int mode) {
            contourMode = mode;
            return this;
        }

        /** Classification mode. */
        public Builder b(int mode) {
            classificationMode = mode;
            return this;
        }

        public Builder setMinFaceSize(float size) {
            minFaceSize = size;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
