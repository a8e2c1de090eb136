package fi.selbenix.editions

/**
 * The paginator can no longer deliver pages, e.g. because its catalog was closed or its query
 * result lacks required columns.
 */
public class InvalidPaginatorException : Exception("Paginator is no longer valid")
