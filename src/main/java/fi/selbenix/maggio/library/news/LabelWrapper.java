/*
 * A FrameLayout holding a single TextView child, created in the constructor and exposed through
 * getLabel; the view pool clears its text before reuse.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class LabelWrapper extends FrameLayout {
    private final TextView label;

    public LabelWrapper(Context context) {
        super(context);
        TextView label = new TextView(context);
        addView(label);
        this.label = label;
    }

    public final TextView getLabel() {
        return label;
    }
}
