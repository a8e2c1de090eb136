package fi.selbenix.maggio.library.bookshelflist

/** There is no signed-in user whose token could authorise a list request. */
class AuthenticationNotFoundException : Exception()
