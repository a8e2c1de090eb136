/*
 * Packs an image's target (grid or page) and its size (thumbnail or normal) into one int bitmask.
 * Target flags sit in bits 0 and 1, and size flags in bits 12 and 13. Each with method sets one
 * flag, clears its partner and leaves all other bits alone. The is and has methods test flags.
 */
package fi.selbenix.maggio.reader.util;

/**
 * Image purposes bitmask utility.
 */
public class ImagePurpose {
    public static final int FLAG_TARGET_GRID = 1;
    public static final int FLAG_TARGET_PAGE = 1 << 1;
    public static final int FLAG_SIZE_THUMBNAIL = 1 << 12;
    public static final int FLAG_SIZE_NORMAL = 1 << 13;

    /**
     * When both flags of a pair are set, page wins over grid and thumbnail over normal. When
     * neither is set, the field is left empty. For example, 4097 (1 | 4096) gives "{target: grid,
     * size: thumbnail}".
     */
    public static String toString(int purpose) {
        StringBuilder sb = new StringBuilder();
        sb.append("{target: ");
        if (isTargetPage(purpose)) {
            sb.append("page");
        } else if (isTargetGrid(purpose)) {
            sb.append("grid");
        }
        sb.append(", size: ");
        if (isSizeThumbnail(purpose)) {
            sb.append("thumbnail");
        } else if (isSizeNormal(purpose)) {
            sb.append("normal");
        }
        sb.append("}");
        return sb.toString();
    }

    public static boolean hasTarget(int purpose, int target) {
        // This is true only when every bit of target is set, so a target of 0 always matches.
        return (purpose & target) == target;
    }

    public static int withTargetPage(int purpose) {
        // Example: withTargetPage(1) = (1 | 2) & ~1 = 2.
        return (purpose | FLAG_TARGET_PAGE) & ~FLAG_TARGET_GRID;
    }

    public static boolean isTargetPage(int purpose) {
        return hasTarget(purpose, FLAG_TARGET_PAGE);
    }

    public static int withTargetGrid(int purpose) {
        return (purpose | FLAG_TARGET_GRID) & ~FLAG_TARGET_PAGE;
    }

    public static boolean isTargetGrid(int purpose) {
        return hasTarget(purpose, FLAG_TARGET_GRID);
    }

    public static int withSizeThumbnail(int purpose) {
        // Example: withSizeThumbnail(8194), which is normal plus page, = (8194 | 4096) & ~8192 =
        // 4098.
        return (purpose | FLAG_SIZE_THUMBNAIL) & ~FLAG_SIZE_NORMAL;
    }

    public static boolean isSizeThumbnail(int purpose) {
        return hasSize(purpose, FLAG_SIZE_THUMBNAIL);
    }

    /**
     * This works like hasTarget and is kept for the size flags.
     */
    public static boolean hasSize(int purpose, int size) {
        return (purpose & size) == size;
    }

    public static int withSizeNormal(int purpose) {
        return (purpose | FLAG_SIZE_NORMAL) & ~FLAG_SIZE_THUMBNAIL;
    }

    public static boolean isSizeNormal(int purpose) {
        return hasSize(purpose, FLAG_SIZE_NORMAL);
    }
}
