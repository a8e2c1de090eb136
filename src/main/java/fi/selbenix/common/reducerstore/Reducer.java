package fi.selbenix.common.reducerstore;

import kotlin.ExceptionsKt;
import kotlin.jvm.functions.Function2;

/**
 * Holds a two-argument function; its arguments and result are not typed here.
 */
public final class Reducer<Value, Action> {
    private final Function2 run;

    public Reducer(Function2 run) {
        ExceptionsKt.checkNotNullParameter(run, "run");
        this.run = run;
    }

    public final Function2 getRun() {
        return this.run;
    }
}
