package fi.selbenix.maggio.library.news

/** A view that can be handed out again after use; it is reset before it is reused. */
interface ReusableObject {
    /**
     * Objects with the same identifier can stand in for each other when reused.
     */
    fun getReuseIdentifier(): String

    fun prepareForReuse()
}
