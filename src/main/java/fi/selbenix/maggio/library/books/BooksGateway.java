/*
 * Answers whether a BookLibraryController is available from Provider, and hands it out. The check
 * requires the Dependencies books flag, then a set provider slot, then a non-null Optional that
 * holds a value. The getter and the Single variant both reuse that check.
 */
package fi.selbenix.maggio.library.books;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.Optional;
import fi.selbenix.maggio.library.Dependencies;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.rxjava.Single;

public class BooksGateway {
    public static boolean hasBookLibraryController() {
        Optional<BookLibraryController> optional;
        if (!Dependencies.INSTANCE.getHasBooks()) {
            return false;
        }

        Provider provider = Provider.INSTANCE;
        if (!provider.getBookLibraryController().isSet()) {
            return false;
        }

        optional = provider.getBookLibraryController().get();
        if (optional == null) {
            return false;
        }

        return optional.getHasValue();
    }

    public static BookLibraryController bookLibraryController() {
        if (hasBookLibraryController()) {
            // Unwrapping happens only after hasBookLibraryController has confirmed that the slot
            // is set and its Optional holds a value.
            return (BookLibraryController) ((Optional) Provider.INSTANCE.getBookLibraryController().get()).getValue();
        } else {
            return null;
        }
    }

    public static Single<Boolean> hasBookLibraryControllerSingle() {
        // The emitted Optional is ignored and each emission re-runs the full check, so the books
        // flag still applies.
        return Provider.INSTANCE.getBookLibraryController().getSingle().map(optional -> hasBookLibraryController());
    }
}
