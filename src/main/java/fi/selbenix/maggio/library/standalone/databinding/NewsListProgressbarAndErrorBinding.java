/*
 * Wraps an inflated news-list status layout whose root is a RelativeLayout, and exposes its
 * loading-failed TextView and its ProgressBar as fields. Both inflate overloads build the view
 * from the layout resource and pass it to bind. bind looks up the two children by id and throws a
 * NullPointerException naming the first id it cannot find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class NewsListProgressbarAndErrorBinding {
    private final RelativeLayout rootView;
    public final TextView mNewsLoadingFailed;
    public final ProgressBar mNewsProgressbar;

    private NewsListProgressbarAndErrorBinding(RelativeLayout rootView, TextView mNewsLoadingFailed,
            ProgressBar mNewsProgressbar) {
        this.rootView = rootView;
        this.mNewsLoadingFailed = mNewsLoadingFailed;
        this.mNewsProgressbar = mNewsProgressbar;
    }

    /**
     * The children are checked in order, and id is reassigned before each lookup so the error
     * names the missing one. For example, if the TextView is found but the ProgressBar is not, id
     * holds m_news_progressbar when the exception is built. If the root is not a RelativeLayout,
     * the cast throws ClassCastException.
     */
    public static NewsListProgressbarAndErrorBinding bind(View view) {
        int id = R.id.m_news_loading_failed;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
        if (textView != null) {
            id = R.id.m_news_progressbar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, id);
            if (progressBar != null) {
                return new NewsListProgressbarAndErrorBinding((RelativeLayout) view, textView, progressBar);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    public static NewsListProgressbarAndErrorBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public RelativeLayout getRoot() {
        return this.rootView;
    }

    /**
     * The layout is always inflated with attachToParent false, so the returned view is the layout
     * root and not the parent, and that root is what bind expects. The view is then added by hand
     * when attachToParent is true, which requires viewGroup to be non-null in that case.
     */
    public static NewsListProgressbarAndErrorBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.news_list_progressbar_and_error, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }
}
