/*
 * Implements a filter macro for the expression evaluator. It receives unevaluated argument trees
 * and evaluates the first to a list. It then evaluates the second tree once per element, with that
 * element bound to the name "element" in an overlay namespace. Elements whose predicate yields
 * true are kept, in their original order, in a new list.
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

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.Reflection;

public final class Filter implements Macro {
    /**
     * Stateless singleton: each call uses only its arguments and the given context.
     */
    public static final Filter INSTANCE = new Filter();

    private Filter() {
    }

    @Override
    public Object run(List<? extends ExpressionTreeNode> args, EvaluationContext evaluationContext)
            throws RunError.BadNumberOfArguments, RunError.MissingRequiredValue, RunError.ParameterConversionFailure,
            RunError.ReturnValueConversionFailure {
        Intrinsics.checkNotNullParameter(args, "args");
        Intrinsics.checkNotNullParameter(evaluationContext, "context");
        if (args.size() != 2) {
            throw new RunError.BadNumberOfArguments(2, args.size());
        }
        ExpressionTreeNode expressionTreeNode = args.get(0);
        Object value = ExpressionEvaluatorKt.evaluate(expressionTreeNode, evaluationContext);
        if (value == null) {
            throw new RunError.MissingRequiredValue(expressionTreeNode);
        }
        // A null value is reported as missing, while a non-null value that is not a List is a
        // conversion failure for argument 0. An empty list returns an empty result without
        // evaluating the predicate.
        List list = value instanceof List ? (List) value : null;
        if (list == null) {
            throw new RunError.ParameterConversionFailure(0, value, "List<*>");
        }
        ArrayList arrayList = new ArrayList();
        for (Object obj : list) {
            // A fresh overlay is built for each element, so each predicate evaluation sees the
            // current element under "element".
            EvaluationContext withOverlayNamespace = evaluationContext.withOverlayNamespace(new MapNamespace(MapsKt.mapOf(new Pair("element", obj))));
            ExpressionTreeNode predicate = args.get(1);
            Object result = ExpressionEvaluatorKt.evaluate(predicate, withOverlayNamespace);
            Boolean bool = null;
            if (result instanceof Boolean) {
                bool = (Boolean) result;
            }
            // A non-Boolean result, including null, aborts the whole call, and the elements
            // already accepted are discarded with it.
            if (bool == null) {
                throw new RunError.ReturnValueConversionFailure(result, Reflection.getOrCreateKotlinClass(Boolean.TYPE).toString());
            }
            if (bool.booleanValue()) {
                arrayList.add(obj);
            }
        }
        return arrayList;
    }
}
