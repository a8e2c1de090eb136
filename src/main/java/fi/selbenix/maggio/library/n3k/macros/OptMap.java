/*
 * Implements an optional-mapping macro. When the first tree evaluates to a non-null value, the
 * second tree is evaluated with that value bound as "optValue", and its result is returned;
 * otherwise the macro returns null.
 */
package fi.selbenix.maggio.library.n3k.macros;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;
import fi.selbenix.maggio.library.n3k.EvaluationContext;
import fi.selbenix.maggio.library.n3k.ExpressionEvaluatorKt;
import fi.selbenix.maggio.library.n3k.Macro;
import fi.selbenix.maggio.library.n3k.MapNamespace;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.List;

import kotlin.Pair;

public final class OptMap implements Macro {
    public static final OptMap INSTANCE = new OptMap();

    private OptMap() {
    }

    @Override
    public Object run(List<? extends ExpressionTreeNode> args, EvaluationContext evaluationContext)
            throws RunError.BadNumberOfArguments {
        Intrinsics.checkNotNullParameter(args, "args");
        Intrinsics.checkNotNullParameter(evaluationContext, "context");
        if (args.size() != 2) {
            throw new RunError.BadNumberOfArguments(2, args.size());
        }
        Object evaluate = ExpressionEvaluatorKt.evaluate(args.get(0), evaluationContext);
        // Returning early on null means the second tree is never evaluated, so it cannot fail on a
        // missing value. Any exception thrown while evaluating either tree reaches the caller
        // unchanged.
        if (evaluate == null) {
            return null;
        }
        return ExpressionEvaluatorKt.evaluate(args.get(1), evaluationContext.withOverlayNamespace(new MapNamespace(MapsKt.mapOf(new Pair("optValue", evaluate)))));
    }
}
