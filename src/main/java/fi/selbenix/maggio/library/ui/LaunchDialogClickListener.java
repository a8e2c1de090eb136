/*
 * Packs three dialog button actions into one OnClickListener type, chosen by kind, with first and
 * second holding the arguments each action needs.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;

import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.maggio.library.UserProfile;

public final class LaunchDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public LaunchDialogClickListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Sets kind 1; the arguments are stored swapped, resources in first and activity in second,
     * which is the order case 1 reads them.
     */
    public LaunchDialogClickListener(Activity activity, Resources resources) {
        this.kind = 1;
        this.second = activity;
        this.first = resources;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0 expects a UserProfile and an Activity, 1 Resources and an Activity, and any other
        // value a LibraryActivity and a button array, with which passed on as the pressed button.
        switch (this.kind) {
            case 0:
                LaunchActivity.setStorageLocationToInternal((UserProfile) this.first, (Activity) this.second);
                return;
            case 1:
                ActivityHelpers.openNoAuthDialogOkUri((Activity) this.second, (Resources) this.first);
                return;
            default:
                ((LibraryActivity) this.first).openAlertButtonUrl((AlertConfiguration.Button[]) this.second, dialogInterface, which);
                return;
        }
    }
}
