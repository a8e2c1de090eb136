package fi.selbenix.editions.internal.provider;

import fi.selbenix.editions.Page;
import fi.selbenix.editions.Paginator;

import kotlin.Result;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;

/**
 * A paginator with no content: every call reports a single empty page that says no further pages
 * exist.
 */
public final class EmptyPaginator implements Paginator {

    @Override
    public void next(Function1 callback) {
        Page page = new Page(false, EmptyList.INSTANCE);
        callback.invoke(new Result(page));
    }
}
