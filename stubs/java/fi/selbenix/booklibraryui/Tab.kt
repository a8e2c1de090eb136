// Stand-in for the optional booklibraryui module: the library's tabs, of which the app names only
// the featured one (maggio/library/books/BooksConfigKt.java).
package fi.selbenix.booklibraryui

enum class Tab {
    FEATURED
}
