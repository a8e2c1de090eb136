/*
 * Immutable value holding a label's font name, font size and color, fixed in the constructor and
 * read through getters.
 */
package fi.selbenix.maggio.library.model;

public final class LabelStyleConfig {

    private final String fontName;
    private final double fontSize;
    private final int color;

    public LabelStyleConfig(String fontName, double fontSize, int color) {
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = color;
    }

    public final int getColor() {
        return color;
    }

    public final String getFontName() {
        return fontName;
    }

    public final double getFontSize() {
        return fontSize;
    }

}
