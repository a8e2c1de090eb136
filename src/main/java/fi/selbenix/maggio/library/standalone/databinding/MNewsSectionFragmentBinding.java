/*
 * Binds the m_news_section_fragment layout, a LinearLayout holding a FrameLayout fragment
 * container and a tab bar wrapped in a nested MButtonsTabbarContentBinding. bind checks the
 * container first and then the tab bar. It throws a NullPointerException with the resource name of
 * the first view it finds missing.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MNewsSectionFragmentBinding {
    private final LinearLayout rootView;

    public final FrameLayout mN3kFragmentContainer;

    public final MButtonsTabbarContentBinding mTabbarContent;

    private MNewsSectionFragmentBinding(LinearLayout rootView, FrameLayout mN3kFragmentContainer,
            MButtonsTabbarContentBinding mTabbarContent) {
        this.rootView = rootView;
        this.mN3kFragmentContainer = mN3kFragmentContainer;
        this.mTabbarContent = mTabbarContent;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MNewsSectionFragmentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation always passes false, so parent only informs layout parameters; attachment happens
     * afterwards through addView and then needs a non-null parent.
     */
    public static MNewsSectionFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_news_section_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MNewsSectionFragmentBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.m_n3k_fragment_container;
            FrameLayout mN3kFragmentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mN3kFragmentContainer == null) {
                break missingId;
            }

            // Checked second, so when both views are missing, only m_n3k_fragment_container is
            // reported.
            id = R.id.m_tabbar_content;
            View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
            if (mTabbarContent == null) {
                break missingId;
            }
            // The nested binding is created only after the null check above, so the tab bar's own
            // children are checked inside MButtonsTabbarContentBinding.bind.
            MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

            // The root cast happens last, after all lookups succeed.
            return new MNewsSectionFragmentBinding((LinearLayout) rootView, mN3kFragmentContainer,
                    binding_mTabbarContent);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
