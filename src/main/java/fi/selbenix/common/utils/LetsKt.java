/*
 * Null-guarded helpers for two, three or four values: allLet passes them to the block only when
 * none is null, otherwise returning null without calling it, and allLetTuple packs them into a
 * Pair, Triple or Tuple4 under the same rule.
 */
package fi.selbenix.common.utils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

public final class LetsKt {
public static final <T1, T2, R> R allLet(T1 t1, T2 t2, Function2 block) {
    // The block is checked before the values, so a null block throws even when a value is null.
    Intrinsics.checkNotNullParameter(block, "block");

    if (t1 == null || t2 == null) {
        return null;
    }
    // The cast to R is unchecked, so a result of another type fails only where the caller uses it.
    return (R) block.invoke(t1, t2);
}

public static final <T1, T2> Pair allLetTuple(T1 t1, T2 t2) {
    if (t1 == null || t2 == null) {
        return null;
    }
    return new Pair(t1, t2);
}

public static final <T1, T2, T3, R> R allLet(T1 t1, T2 t2, T3 t3, Function3 block) {
    Intrinsics.checkNotNullParameter(block, "block");

    if (t1 == null || t2 == null || t3 == null) {
        return null;
    }
    return (R) block.invoke(t1, t2, t3);
}

public static final <T1, T2, T3> Triple allLetTuple(T1 t1, T2 t2, T3 t3) {
    if (t1 == null || t2 == null || t3 == null) {
        return null;
    }
    return new Triple(t1, t2, t3);
}

public static final <T1, T2, T3, T4, R> R allLet(T1 t1, T2 t2, T3 t3, T4 t4, Function4 block) {
    Intrinsics.checkNotNullParameter(block, "block");

    if (t1 == null || t2 == null || t3 == null || t4 == null) {
        return null;
    }
    return (R) block.invoke(t1, t2, t3, t4);
}

public static final <T1, T2, T3, T4> Tuple4<T1, T2, T3, T4> allLetTuple(T1 t1, T2 t2, T3 t3, T4 t4) {
    if (t1 == null || t2 == null || t3 == null || t4 == null) {
        return null;
    }
    return new Tuple4<>(t1, t2, t3, t4);
}
}
