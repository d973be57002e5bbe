package com.quamefen.quamefen.Domain;

/**
 * A photo or video chosen for a post: a local path or, for files already published, a URL.
 */
public class NewFileUpload {

    private String path;
    private boolean isVideo;

    public NewFileUpload(String path, boolean isVideo) {
        this.path = path;
        this.isVideo = isVideo;
    }

    public String getPath() {
        return path;
    }

    public boolean isVideo() {
        return isVideo;
    }
}
