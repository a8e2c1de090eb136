package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.editorialpicks.EditorialPick;

/**
 * Implemented by the activity hosting a springboard: a product tile leads to its tab, an editorial
 * pick to its issue page.
 */
public interface SpringboardCallbacks {
    /**
     * uiTag identifies the tab that the tapped product tile opens.
     */
    void onSpringboardIssueSelected(String uiTag);

    void onSpringboardEditorialPickSelected(EditorialPick editorialPick);
}
