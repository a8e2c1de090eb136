/*
 * Provides a two-argument function that looks up a named entry in a namespace. The first argument
 * is converted with asNamespace, the second must already be a String, and the result is whatever
 * namespace.get returns for that name. A null or unconvertible first argument, or a name that is
 * not a String, throws ParameterConversionFailure with the index of that argument.
 */
package fi.selbenix.maggio.library.n3k.functions;

import fi.selbenix.maggio.library.n3k.AnyFunc;
import fi.selbenix.maggio.library.n3k.EvaluationNamespace;
import fi.selbenix.maggio.library.n3k.ExpressionEvaluatorKt;
import fi.selbenix.maggio.library.n3k.RunError;

import java.util.List;

import kotlin.jvm.internal.Reflection;

public final class GetAttrKt {
    private static final AnyFunc getAttrFunc = new AnyFunc() {
        @Override
        public final Object run(List<? extends Object> args) throws RunError.BadNumberOfArguments, RunError.ParameterConversionFailure {
            if (args.size() != 2) {
                throw new RunError.BadNumberOfArguments(2, args.size());
            }
            Object obj = args.get(0);
            EvaluationNamespace namespace = obj != null ? ExpressionEvaluatorKt.asNamespace(obj) : null;
            if (namespace == null) {
                throw new RunError.ParameterConversionFailure(0, args.get(0), Reflection.getOrCreateKotlinClass(EvaluationNamespace.class).toString());
            }
            Object nameObj = args.get(1);
            // No conversion is tried for the name, so a number fails even though it could be
            // written as text.
            String str = nameObj instanceof String ? (String) nameObj : null;
            if (str == null) {
                throw new RunError.ParameterConversionFailure(1, args.get(1), Reflection.getOrCreateKotlinClass(String.class).toString());
            }
            return namespace.get(str);
        }
    };

    public static final AnyFunc getGetAttrFunc() {
        return getAttrFunc;
    }
}
