package fi.selbenix.maggio.library.n3k

//
// Current evaluation namespace. Contains values for current view.
//
data class ViewInfo(
    var colorMode: ColorMode,
    var scale: Double,
    var bounds: LayoutRect
) : EvaluationNamespace {

    /**
     * Only "width" resolves, to the current bounds width. Every other name, including colorMode
     * and scale, yields null.
     */
    override operator fun get(name: String): Any? {
        return if (name == "width") {
            bounds.width
        } else {
            null
        }
    }
}
