/*
 * Text-less drawer entry with id 0; the adapter hides its text and shows only its drawable.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;

public class DrawerMenuBreakLine extends DrawerMenuItem {

    public DrawerMenuBreakLine(Context c, int backgroundDrawableId) {
        super(c, 0, backgroundDrawableId, 0);
    }
}
