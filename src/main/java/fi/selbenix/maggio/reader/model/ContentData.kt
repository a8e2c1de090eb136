/*
 * Bundles an optional list of links with an optional crossword model.
 */
package fi.selbenix.maggio.reader.model

import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel

import java.util.ArrayList

data class ContentData(
    val links: ArrayList<ContentDataLink>?,
    val crosswords: CrosswordsPageModel?
)
