/*
 * ListView adapter for table-of-contents rows. setTocEntries swaps in a new list and notifies
 * observers. getView reuses rows through a view holder stored as each row's tag, and fills in the
 * title and page number. Top-level entries are bold with no indent; deeper entries are light and
 * indented 20 dp per level.
 */
package fi.selbenix.maggio.library.news;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.maggio.library.standalone.R;

import java.util.List;

class TocViewAdapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;
    private final int mIndentationWidth;
    private List<TocViewEntry> mTocEntries;

    public TocViewAdapter(LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
        // The indent per level in pixels, computed once from the inflater's context.
        mIndentationWidth = (int) Helpers.convertDpToPixels(mLayoutInflater.getContext(), 20);
    }

    public void setTocEntries(List<TocViewEntry> tocEntries) {
        mTocEntries = tocEntries;
        notifyDataSetChanged();
    }

    public int getCount() {
        // Until setTocEntries is called, the list reports no rows.
        return mTocEntries != null ? mTocEntries.size() : 0;
    }

    public Object getItem(int position) {
        return mTocEntries != null ? mTocEntries.get(position) : null;
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different entry after the list changes.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TocEntryViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new TocEntryViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.m_toc_entry, parent, false);
            viewHolder.titleLabel = convertView
                    .findViewById(R.id.m_toc_entry_title_label);
            viewHolder.pageNumberLabel = convertView
                    .findViewById(R.id.m_toc_entry_page_number_label);

            // The holder is stored in the tag so that a recycled row skips findViewById.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TocEntryViewHolder) convertView.getTag();
        }

        Assertions.assertTrue(mTocEntries != null);
        TocViewEntry entry = mTocEntries.get(position);
        viewHolder.titleLabel.setText(entry.getTitle());
        // The title label's parent must be a LinearLayout, or this cast fails. The margin is
        // edited on this params object in place.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.titleLabel.getLayoutParams();
        if (entry.getIndentationLevel() == 0) {
            viewHolder.titleLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            // Reset to 0 because a reused row may still carry an earlier indent.
            params.leftMargin = 0;
        } else {
            viewHolder.titleLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            // Level 2 gives 2 × 20 dp, a 40 dp left margin.
            params.leftMargin = entry.getIndentationLevel() * mIndentationWidth;
        }

        if (entry.getPageNumber() != null) {
            viewHolder.pageNumberLabel.setText(Integer.toString(entry.getPageNumber()));
        } else {
            // The text is cleared because a recycled row may still show the previous entry's
            // number.
            viewHolder.pageNumberLabel.setText(null);
        }

        return convertView;
    }

    public static class TocEntryViewHolder {
        TextView titleLabel;
        TextView pageNumberLabel;
    }
}
