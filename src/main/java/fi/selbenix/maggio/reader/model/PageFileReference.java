/*
 * Holds the type and file paths of one page rendition as plain strings, with no checks and no
 * resolution against the file system. The type starts UNKNOWN, and typeFromFileExtension maps a
 * file extension to it.
 */
package fi.selbenix.maggio.reader.model;

import java.util.Locale;

/**
 * Paths (relative to the issue base path) of the files that render one page orientation.
 */
public class PageFileReference {
    public enum PageFileReferenceType {
        UNKNOWN,
        MDF,
        JPEG,
        PNG,
        WEBP,
        AVIF
    }

    /**
     * Stays UNKNOWN until setType runs, so a reference built without a type reports UNKNOWN.
     */
    private PageFileReferenceType mType = PageFileReferenceType.UNKNOWN;
    private String mFilePath;
    private String mContentDataPath;
    private String mMdfPath;
    private String mBitmapStorePath;
    private String mTextStorePath;

    /**
     * Extension without the dot, any letter case; "" or an unknown one gives UNKNOWN.
     */
    public static PageFileReferenceType typeFromFileExtension(String extension) {
        // Null is treated like an unrecognised extension rather than throwing.
        if (extension == null) {
            return PageFileReferenceType.UNKNOWN;
        }
        // Locale.US keeps lowercasing the same whatever the device language, so "JPG" matches
        // "jpg". Lowercasing with the default locale could change some letters, such as I, in some
        // locales.
        switch (extension.toLowerCase(Locale.US)) {
            // Both spellings map to JPEG. A leading dot, as in ".png", matches no case and gives
            // UNKNOWN.
            case "jpg":
            case "jpeg":
                return PageFileReferenceType.JPEG;
            case "png":
                return PageFileReferenceType.PNG;
            case "webp":
                return PageFileReferenceType.WEBP;
            case "avif":
                return PageFileReferenceType.AVIF;
            case "mdf":
                return PageFileReferenceType.MDF;
            default:
                return PageFileReferenceType.UNKNOWN;
        }
    }

    public PageFileReferenceType getType() {
        return mType;
    }

    public void setType(PageFileReferenceType type) {
        mType = type;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getContentDataPath() {
        return mContentDataPath;
    }

    public void setContentDataPath(String contentDataPath) {
        mContentDataPath = contentDataPath;
    }

    public String getMdfPath() {
        return mMdfPath;
    }

    public void setMdfPath(String mdfPath) {
        mMdfPath = mdfPath;
    }

    public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    public void setBitmapStorePath(String bitmapStorePath) {
        mBitmapStorePath = bitmapStorePath;
    }

    public String getTextStorePath() {
        return mTextStorePath;
    }

    public void setTextStorePath(String textStorePath) {
        mTextStorePath = textStorePath;
    }

    @Override
    public String toString() {
        // Leaves out the content data, bitmap store and text store paths.
        return "PageFileReference{type=" + mType + ", file='" + mFilePath + "', mdf='" + mMdfPath + "'}";
    }
}
