package fi.selbenix.maggio;

public final class R {
    private R() {}

    public static final class bool {
        public static int fullWidthTocView = 2131034118;
        private bool() {}
    }

    public static final class color {
        public static int m_window_reader_bg_color = 2131099814;
        public static int maggioTocDefaultBackgroundColor = 2131099815;
        public static int maggio_default_spread_selection_color = 2131099816;
        private color() {}
    }

    public static final class dimen {
        public static int maggio_reader_navigation_bar_thickness = 2131165402;
        public static int maggio_selected_spread_frame_width = 2131165403;
        private dimen() {}
    }

    public static final class drawable {
        public static int ic_bookmark_border_white_24dp = 2131230847;
        public static int ic_bookmark_border_white_36dp = 2131230848;
        public static int ic_menu_white_24dp = 2131230859;
        public static int ic_share_white_24dp = 2131230866;
        public static int ic_share_white_36dp = 2131230867;
        public static int maggio_toc_item_background = 2131230885;
        public static int maggio_toc_item_text = 2131230886;
        public static int spread_buttons_background = 2131230910;
        private drawable() {}
    }

    public static final class id {
        public static int bookmarkButton = 2131296334;
        public static int maggioReaderIssueContentLayout = 2131296559;
        public static int maggioReaderIssueReadingActivityDrawerLayout = 2131296560;
        public static int maggioReaderIssueTocListView = 2131296561;
        public static int maggioReaderSpreadsPager = 2131296562;
        public static int maggioTocEntryAuthorLabel = 2131296563;
        public static int maggioTocEntryDescriptionLabel = 2131296564;
        public static int maggioTocEntryKickerLabel = 2131296565;
        public static int maggioTocEntryPageNumberLabel = 2131296566;
        public static int maggioTocEntryTitleLabel = 2131296567;
        public static int shareButton = 2131296673;
        public static int show_thumbnail_grid_button = 2131296678;
        public static int thumbnail_grid_toc_button = 2131296731;
        public static int thumbnail_grid_toolbar_title = 2131296732;
        public static int thumbnail_grid_view = 2131296733;
        private id() {}
    }

    public static final class layout {
        public static int activity_issue_reading = 2131492892;
        public static int fragment_pages = 2131492917;
        public static int maggio_toc_entry = 2131492964;
        public static int spread_buttons = 2131493016;
        public static int thumbnail_grid_fragment = 2131493031;
        private layout() {}
    }

    public static final class string {
        public static int fragment_pages_grid_toc = 2131755077;
        public static int ui_bookmark_description_template = 2131755147;
        public static int ui_error_adding_bookmark = 2131755184;
        public static int ui_error_removing_bookmark = 2131755192;
        private string() {}
    }

    public static final class style {
        public static int Theme_Maggio_Reader = 2131820968;
        private style() {}
    }
}
