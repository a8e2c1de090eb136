/*
 * Shows one tab row per position, with the row count and each title taken from the title provider,
 * and reports a tap on a row by passing that row's position to the given function. Each holder
 * looks up its title label once when it is created, and binding only sets the text and the click
 * listener.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

import kotlin.jvm.functions.Function1;

public final class TabListAdapter extends RecyclerView.Adapter {

    private final TabTitleProvider tabTitleProvider;
    private final LayoutInflater layoutInflater;
    
    private final Function1 onClickListener;

    public TabListAdapter(TabTitleProvider tabTitleProvider, LayoutInflater layoutInflater, Function1 onClickListener) {
                
        super();
        this.tabTitleProvider = tabTitleProvider;
        this.layoutInflater = layoutInflater;
        this.onClickListener = onClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof TabEntryViewHolder) {
            ((TabEntryViewHolder)holder).getTitleLabel().setText(tabTitleProvider.getTitle(i));
        }

        // The listener is set again on every bind, so a recycled row reports the position it was
        // last bound to.
        holder.itemView.setOnClickListener(view -> {
            onClickListener.invoke(i);
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView itself.
        View tabView = layoutInflater.inflate(R.layout.m_tab_entry, viewGroup, false);
        return new TabEntryViewHolder(tabView);
    }

    @Override
    public int getItemCount() {
        return tabTitleProvider.getCount();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so position 3 always has id 3 whichever title it shows.
        return (long) position;
    }
    
    public final static class TabEntryViewHolder extends RecyclerView.ViewHolder {
        
        private final TextView titleLabel;

        public TabEntryViewHolder(View view) {

            super(view);
            
            View findViewById = view.findViewById(R.id.m_tab_entry_title_label);
            this.titleLabel = (TextView)findViewById;
        }

        public final TextView getTitleLabel() {
            
            return titleLabel;
        }
    }
}
