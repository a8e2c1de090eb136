package fi.selbenix.maggio.library.n3k

//
// A Newsstand title, comprised of issue and display item.
//
data class TitleItem (val titleInfo: TitleInfo, val displayItem: DisplayItem)
