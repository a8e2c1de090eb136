package fi.selbenix.maggio.reader.crosswords

/**
 * What a PuzzleView reports to its controller.
 */
interface PuzzleViewListener {
    fun boxTapped(boxViewID: String)
    fun charChanged(boxViewID: String, char: String)
    fun goBack()
    fun switchOrientation()
}
