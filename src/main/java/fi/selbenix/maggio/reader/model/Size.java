/*
 * Immutable pair of float dimensions with value equality.
 */
package fi.selbenix.maggio.reader.model;

/**
 * Width and height in page units (or pixels, where the caller says so).
 */
public class Size {
    public final float width;
    public final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }
        Size other = (Size) o;
        // Because the check uses instanceof, an instance of a subclass with equal sides also
        // counts as equal.
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Combines the raw bit patterns of both floats, weighting width by 31.
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }

    @Override
    public String toString() {
        return "Size{" + width + "x" + height + "}";
    }
}
