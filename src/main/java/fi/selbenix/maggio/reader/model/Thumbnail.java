/*
 * Pairs a thumbnail image's file reference with its size; both are plain mutable fields that stay
 * null until set.
 */
package fi.selbenix.maggio.reader.model;

public class Thumbnail {
    private PageFileReference mFileReference;
    private Size mSize;

    public PageFileReference getFileReference() {
        return mFileReference;
    }

    public void setFileReference(PageFileReference fileReference) {
        mFileReference = fileReference;
    }

    public Size getSize() {
        return mSize;
    }

    public void setSize(Size size) {
        mSize = size;
    }
}
