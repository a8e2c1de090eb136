/*
 * Registers the N3k JSON deserializers on one GsonBuilder, plus color-group and bound-parameter
 * parsers from other packages. They share a builder because several of them call back into the
 * context for other registered types: ElementPadding needs ParsedPadding, ExpressionTreeNode needs
 * ExpressionOperator and itself, and reference specifiers need expression nodes.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.GsonBuilder;

import fi.selbenix.common.analytics.http.BoundParameter;
import fi.selbenix.common.analytics.http.BoundParameterParser;
import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.common.appconfig.ColorGroupDeserializer;

/** Set up a GsonBuilder before the creation of a Gson instance, to be able to handle formats used
  * by the N3k template system.
  */
public final class GsonSetupKt {
    /**
     * Must run before gsonBuilder.create(), because a Gson instance built earlier does not see
     * these adapters. registerTypeAdapter binds each adapter to exactly the class given and not to
     * its subclasses. The subtype-choosing deserializers rely on this to avoid recursing into
     * themselves.
     */
    public static void registerTypeAdapters(GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(
                ColorVariantsOrReference.class,
                new ColorVariantsOrReferenceDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                ElementPadding.class,
                new ElementPaddingDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                ExpressionTreeAtom.class,
                new ExpressionTreeAtomDeserializer()
        );
        // This adapter is reached again for every operand and every index expression, so nested
        // expression trees recurse through it.
        gsonBuilder.registerTypeAdapter(
                ExpressionTreeNode.class,
                new ExpressionTreeNodeDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                ExpressionOperator.class,
                new ExpressionOperatorDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                ExpressionTreeReferenceSpecifier.class,
                new ExpressionTreeReferenceSpecifierDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                LayoutNode.class,
                new LayoutNodeDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                LayoutSpecification.class,
                new LayoutSpecificationDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                ParsedPadding.class,
                new ParsedPaddingDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                TemplateBody.class,
                new TemplateBodyDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                TextStyle.class,
                new TextStyleDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                BoundParameter.class,
                new BoundParameterParser()
        );
        gsonBuilder.registerTypeAdapter(
                ChildLayout.class,
                new ChildLayoutDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                FlowAlignment.class,
                new FlowAlignmentDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                ColorGroup.class,
                new ColorGroupDeserializer()
        );
    }
}
