/*
 * Holds one drawer entry: a string resource id, a drawable id, a view id and a badge flag, with
 * the text resolved through the stored Context each time getText is called. Equality and hash use
 * only the text id, so items with the same text but different icons or ids are equal, and all
 * text-less items (text id 0) equal each other.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;

public class DrawerMenuItem {
    private final int mTextId;
    private final int mDrawableId;
    private final Context mContext;
    private final int id;
    private boolean mIsShowsBookingCountBadge;

    public DrawerMenuItem(Context c, int textId, int drawableId, int id) {
        mContext = c;
        mTextId = textId;
        mDrawableId = drawableId;
        mIsShowsBookingCountBadge = false;
        this.id = id;
    }

    int getTextId() {
        return mTextId;
    }

    String getText() {
        return mContext.getString(mTextId);
    }

    public int getId() { return id; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DrawerMenuItem)) return false;

        DrawerMenuItem that = (DrawerMenuItem) o;

        return mTextId == that.mTextId;
    }

    @Override
    public int hashCode() {
        return mTextId;
    }

    int getDrawableId() {
        return mDrawableId;
    }

    public boolean hasText() {
        return mTextId != 0;
    }

    public boolean isIsShowsBookingCountBadge() {
        return mIsShowsBookingCountBadge;
    }

    /**
     * Returns this so the flag can be set inline, e.g. new DrawerMenuItem(c, textId, iconId,
     * id).setShowsBookingCountBadge(true).
     */
    public DrawerMenuItem setShowsBookingCountBadge(boolean isShowBookingCountBadge) {
        mIsShowsBookingCountBadge = isShowBookingCountBadge;

        return this;
    }
}
