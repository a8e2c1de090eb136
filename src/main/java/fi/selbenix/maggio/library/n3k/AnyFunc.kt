package fi.selbenix.maggio.library.n3k

/**
 * A function callable from layout expressions: it gets the evaluated arguments and returns the
 * call's value.
 */
fun interface AnyFunc {
    /**
     * The evaluator does not catch what this throws; it reaches whoever called evaluate.
     */
    @Throws(Exception::class)
    fun run(args: List<Any?>): Any?
}
