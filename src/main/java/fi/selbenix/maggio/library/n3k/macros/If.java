/*
 * Implements a three-argument conditional macro. The first tree must evaluate to a Boolean, which
 * selects whether the second or the third tree is evaluated and returned.
 */
package fi.selbenix.maggio.library.n3k.macros;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;
import fi.selbenix.maggio.library.n3k.EvaluationContext;
import fi.selbenix.maggio.library.n3k.ExpressionEvaluatorKt;
import fi.selbenix.maggio.library.n3k.Macro;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.List;

import kotlin.jvm.internal.Reflection;

public final class If implements Macro {
    public static final If INSTANCE = new If();

    private If() {
    }

    @Override
    public Object run(List<? extends ExpressionTreeNode> args, EvaluationContext evaluationContext)
            throws RunError.BadNumberOfArguments, RunError.MissingRequiredValue, RunError.ParameterConversionFailure {
        Intrinsics.checkNotNullParameter(args, "args");
        Intrinsics.checkNotNullParameter(evaluationContext, "context");
        if (args.size() != 3) {
            throw new RunError.BadNumberOfArguments(3, args.size());
        }
        ExpressionTreeNode expressionTreeNode = args.get(0);
        Object condition = ExpressionEvaluatorKt.evaluate(expressionTreeNode, evaluationContext);
        if (condition == null) {
            throw new RunError.MissingRequiredValue(expressionTreeNode);
        }
        // A null condition is reported as missing before the type check, so only non-null,
        // non-Boolean values produce a conversion failure.
        Boolean bool = condition instanceof Boolean ? (Boolean) condition : null;
        if (bool == null) {
            throw new RunError.ParameterConversionFailure(0, condition, Reflection.getOrCreateKotlinClass(Boolean.TYPE).toString());
        }
        // Only the selected branch is evaluated, so errors or effects in the other branch never
        // occur; with a true condition the third argument is never touched. The branch's result,
        // including null, is returned unchanged.
        ExpressionTreeNode branch = bool.booleanValue() ? args.get(1) : args.get(2);
        return ExpressionEvaluatorKt.evaluate(branch, evaluationContext);
    }
}
