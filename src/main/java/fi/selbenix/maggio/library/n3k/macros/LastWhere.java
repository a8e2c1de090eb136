/*
 * Implements a macro that finds the last element of a list matching a predicate. It evaluates the
 * first tree to a list and converts every element to an EvaluationNamespace. It then walks those
 * namespaces from the end, evaluating the second tree with each one bound as "element". It returns
 * the first namespace for which the predicate yields true.
 */
package fi.selbenix.maggio.library.n3k.macros;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;
import fi.selbenix.maggio.library.n3k.EvaluationContext;
import fi.selbenix.maggio.library.n3k.EvaluationNamespace;
import fi.selbenix.maggio.library.n3k.ExpressionEvaluatorKt;
import fi.selbenix.maggio.library.n3k.Macro;
import fi.selbenix.maggio.library.n3k.MapNamespace;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Reflection;

public final class LastWhere implements Macro {
    public static final LastWhere INSTANCE = new LastWhere();

    private LastWhere() {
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
        List list = value instanceof List ? (List) value : null;
        if (list == null) {
            throw new RunError.ParameterConversionFailure(0, value, "List<*>");
        }
        // Every element is converted before any predicate runs. A single null or non-convertible
        // element therefore fails the whole call, even when a matching element comes after it. The
        // error names argument 0 and carries the whole list.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (Object obj : list) {
            if (obj != null) {
                EvaluationNamespace asNamespace = ExpressionEvaluatorKt.asNamespace(obj);
                if (asNamespace != null) {
                    arrayList.add(asNamespace);
                    continue;
                }
            }
            throw new RunError.ParameterConversionFailure(0, value, "List<EvaluationNamespace>");
        }
        // Scanning the reversed copy makes the first match the last in list order. For elements a,
        // b, c where the predicate is true for a and b, c is tested first, then b is returned, and
        // a is never evaluated.
        for (EvaluationNamespace namespace : (List<EvaluationNamespace>) CollectionsKt.reversed(arrayList)) {
            // The bound value is the converted namespace, not the raw list element.
            EvaluationContext withOverlayNamespace = evaluationContext.withOverlayNamespace(new MapNamespace(MapsKt.mapOf(new Pair("element", namespace))));
            ExpressionTreeNode predicate = args.get(1);
            Object result = ExpressionEvaluatorKt.evaluate(predicate, withOverlayNamespace);
            Boolean bool = null;
            if (result instanceof Boolean) {
                bool = (Boolean) result;
            }
            if (bool == null) {
                throw new RunError.ReturnValueConversionFailure(result, Reflection.getOrCreateKotlinClass(Boolean.TYPE).toString());
            }
            if (bool.booleanValue()) {
                return namespace;
            }
        }
        // Reached for an empty list or when no element matches.
        return null;
    }
}
