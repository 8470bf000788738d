// Stand-in for ML Kit's face detector options (no served package does face detection).
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static class Builder {
        /** Performance mode. */
        public Builder f(int mode) {
            return this;
        }

        /** Landmark mode. */
        public Builder d(int mode) {
            return this;
        }

        /** Contour mode. */
        public Builder c(int mode) {
            return this;
        }

        /** Classification mode. */
        public Builder b(int mode) {
            return this;
        }

        public Builder setMinFaceSize(float size) {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions();
        }
    }
}
