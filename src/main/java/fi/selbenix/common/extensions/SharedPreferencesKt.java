/*
 * Runs a caller's edit block against a fresh SharedPreferences.Editor and then persists its
 * changes, asynchronously with apply or synchronously with commit.
 */
package fi.selbenix.common.extensions;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class SharedPreferencesKt {
    public static final void editAndApply(SharedPreferences sharedPreferences, Function1 function1) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "<this>");
        Intrinsics.checkNotNullParameter(function1, "editBlock");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Intrinsics.checkNotNullExpressionValue(editor, "editor");
        // The block only stages puts and removes on the editor; readers see them only once apply
        // or commit runs on the next line.
        function1.invoke(editor);
        editor.apply();
    }

    @SuppressLint({"ApplySharedPref"})
    public static final void editAndCommit(SharedPreferences sharedPreferences, Function1 function1) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "<this>");
        Intrinsics.checkNotNullParameter(function1, "editBlock");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Intrinsics.checkNotNullExpressionValue(editor, "editor");
        function1.invoke(editor);
        // Unlike apply, commit writes to disk on the calling thread and blocks until the write is
        // done.
        editor.commit();
    }
}
