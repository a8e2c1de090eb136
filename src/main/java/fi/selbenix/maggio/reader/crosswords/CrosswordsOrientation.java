package fi.selbenix.maggio.reader.crosswords;

/**
 * Direction in which a crossword word runs.
 */
public enum CrosswordsOrientation {
    HORIZONTAL,
    VERTICAL
}
