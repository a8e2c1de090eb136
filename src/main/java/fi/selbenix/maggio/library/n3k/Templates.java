/*
 * Holds a layout specification together with a macros map built once from its templates when the
 * object is created; later reads of the map do not rebuild it.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;

import java.util.Map;


public final class Templates {
    private final Map<String, Object> macros;
    private final LayoutSpecification spec;

    public Templates(LayoutSpecification layoutSpecification) {
        Intrinsics.checkNotNullParameter(layoutSpecification, "spec");
        this.spec = layoutSpecification;
        this.macros = TemplatesKt.makeMacrosDict(layoutSpecification.getTemplates());
    }

    public final Map<String, Object> getMacros() {
        return this.macros;
    }

    public final LayoutSpecification getSpec() {
        return this.spec;
    }
}
