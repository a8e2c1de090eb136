package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.loading.Factory;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * The former name of a library issue, without rendering lifecycle, preplaced ad or crossword
 * settings.
 *
 * @deprecated use LibraryIssue
 */
@Deprecated
public class IssueMeta extends LibraryIssue {
    public IssueMeta(String id, File rootDirectoryPath, AdManager adManager, Factory factory, Executor fileSystemExecutor) {
        super(id, rootDirectoryPath, adManager, factory, fileSystemExecutor, null, false, false);
    }
}
