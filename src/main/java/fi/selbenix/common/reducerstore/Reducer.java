package fi.selbenix.common.reducerstore;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Holds a two-argument function: from the value and an action to the new value and the effects
 * to run.
 */
public final class Reducer<Value, Action> {
    private final Function2<Value, Action, Pair<Value, List<Effect<Action>>>> run;

    public Reducer(Function2<Value, Action, Pair<Value, List<Effect<Action>>>> run) {
        Intrinsics.checkNotNullParameter(run, "run");
        this.run = run;
    }

    public final Function2<Value, Action, Pair<Value, List<Effect<Action>>>> getRun() {
        return this.run;
    }
}
