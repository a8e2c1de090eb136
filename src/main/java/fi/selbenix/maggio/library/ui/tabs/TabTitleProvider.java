package fi.selbenix.maggio.library.ui.tabs;

import android.view.View;

/**
 * What a tab navigator shows for each page: the count, a title, the view that stands for the tab
 * (a TextView gets the title, an ImageView shows an icon) and its group.
 */
public interface TabTitleProvider {
    int getCount();

    String getTitle(int position);

    View getTitleView(int position);

    TabGroup getTabGroup(int position);
}
