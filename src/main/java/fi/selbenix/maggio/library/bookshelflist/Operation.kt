/*
 * Names the three list operations; only Add carries a request body, GetAll carries no data.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Operation {
    class Add(val list: String, val item: String, val body: Map<String, Any>) : Operation()
    class Delete(val list: String, val item: String) : Operation()
    object GetAll : Operation()
}
