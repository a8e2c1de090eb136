package fi.selbenix.maggio.reader.view;

import android.view.View;

/**
 * A view shown over a page of a SpreadView, such as a page's crosswords. Its owner lays it out
 * at the page's own size and gives the scale that fits it on the page (pivot at its top-left
 * corner) and the page's position.
 */
public class AuxiliaryView {
    private final View mView;

    public AuxiliaryView(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public void setOriginalScale(float scale) {
        // Pivot at the top-left, so scaling keeps that corner in place and setOriginalPosition's
        // translation lines up with it.
        mView.setPivotX(0);
        mView.setPivotY(0);
        mView.setScaleX(scale);
        mView.setScaleY(scale);
    }

    /**
     * Moves the view's top-left corner to the position, in the spread view's coordinates.
     */
    public void setOriginalPosition(int left, int top) {
        // Translation is relative to the laid-out position. With left 100 and a laid-out left of
        // 40, translationX is 60.
        mView.setTranslationX(left - mView.getLeft());
        mView.setTranslationY(top - mView.getTop());
    }
}
