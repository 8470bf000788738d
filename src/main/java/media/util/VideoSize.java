/*
 * Holds a video's width and height as a mutable pair. Package-private getters read it, and setSize
 * changes it in place.
 */
package media.util;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class VideoSize implements Cloneable, Serializable {
    private int width;
    private int height;

    VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return this.width;
    }

    int getHeight() {
        return this.height;
    }

    /**
     * Returns this, so a size can be changed and used in one expression.
     */
    VideoSize setSize(int width, int height){
        this.width = width;
        this.height = height;
        return this;
    }

    @NonNull
    @Override
    public VideoSize clone(){
        try {
            return (VideoSize) super.clone();
        }
        catch (Exception e) {
            return new VideoSize(width, height);
        }
    }
}
