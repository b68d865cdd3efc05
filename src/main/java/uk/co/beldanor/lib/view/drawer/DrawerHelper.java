/*
 * Adds a drawer toggle to the support action bar of an activity whose layout holds a DrawerList
 * with id left_drawer, and keeps that bar in one of two modes. The constructor finds the list,
 * takes its grandparent as the DrawerLayout, inflates a custom bar view and points its toggle
 * views at one shared listener. Each click hides the soft keyboard, then opens or closes the
 * drawer. Title setters write into the custom view's ab_title in drawer mode and into the bar's
 * own title in back mode. setBackNavigateMode and setDrawerMode swap the bar's display options
 * only when the mode actually changes.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.utils.UiUtils;

public class DrawerHelper {

    private final DrawerList mDrawerList;
    private final AmberActivity mActivity;
    /**
     * Found as the DrawerList's grandparent, so the layout must nest the list inside a
     * LinearLayout inside the DrawerLayout, or the cast below throws ClassCastException.
     */
    private final DrawerLayout mDrawerLayout;
    private final ActionBar mActionBar;
    /**
     * Chooses where every title setter writes the text; only setBackNavigateMode and setDrawerMode
     * change it.
     */
    private AmberDrawerActionBarHelperMode mMode;

    public DrawerHelper(AmberActivity activity, ActionBar actionBar, Toolbar toolbar) {
        this.mActivity = activity;
        mActionBar = actionBar;

        mDrawerList = (DrawerList) mActivity.findViewById(R.id.left_drawer);

        if (mDrawerList == null) {
            throw new IllegalStateException(DrawerHelper.class.getSimpleName() + " should only be instantiated for the activities " +
                    "that have " + DrawerList.class.getName() + " in their layout with id set to left_drawer.");
        }

        // The list's parent is the LinearLayout that DrawerList.getLinearParent casts to, and that
        // parent's parent is the drawer container.
        mDrawerLayout = (DrawerLayout) mDrawerList.getParent().getParent();

        ClickToToggleDrawerListener clickToToggleDrawerListener = new ClickToToggleDrawerListener();
        // setDisplayOptions with a single flag replaces the whole option set, so the home and
        // title flags are cleared and only the custom view shows.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.lt_custom_abs);

        // All three ids must exist in lt_custom_abs, or findViewById returns null and
        // setOnClickListener throws NullPointerException.
        mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer).setOnClickListener(clickToToggleDrawerListener);
        mActionBar.getCustomView().findViewById(R.id.ly_toggle_drawer).setOnClickListener(clickToToggleDrawerListener);
        mActionBar.getCustomView().findViewById(R.id.btn_badge).setOnClickListener(clickToToggleDrawerListener);

        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);

        // The drawer icon is tinted with navbar_text so it matches the text colour written into
        // ab_title.
        Drawable resourceMenu = UiUtils.getTintedDrawable(mActivity, mActivity.getResources(), R.drawable.ic_navigation_drawer, R.color.navbar_text);
        ((ImageView) mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer)).setImageDrawable(resourceMenu);

        // Starting in DRAWER matches the options set above, so setDrawerMode does nothing until
        // setBackNavigateMode has been called.
        mMode = AmberDrawerActionBarHelperMode.DRAWER;
    }

    /**
     * setDrawerListener keeps one listener, so each call replaces whatever listener was set
     * before.
     */
    public void setDrawerToggleListener(DrawerLayout.SimpleDrawerListener drawerToggleListener) {
        mDrawerLayout.setDrawerListener(drawerToggleListener);
    }

    /*
       Toggles drawer to open or close.
       If the keypad is open the method first closes that.
     */
    private void toggle() {
        InputMethodManager mgr = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hiding the keyboard first stops it from covering the drawer. Flag 0 hides it whether it
        // was opened explicitly or implicitly.
        mgr.hideSoftInputFromWindow(mDrawerLayout.getWindowToken(), 0);

        // The list's layout_gravity inside its LinearLayout is used as the drawer edge, so it must
        // name the same edge as the drawer view, for example Gravity.START for a start-side
        // drawer.
        int gravity = ((LinearLayout.LayoutParams) mDrawerList.getLayoutParams()).gravity;

        // isDrawerVisible is true while the drawer is even partly slid out, so a click during a
        // half-open drag closes it rather than opening it.
        if (mDrawerLayout.isDrawerVisible(gravity)) {
            mDrawerLayout.closeDrawer(gravity);
        } else {
            mDrawerLayout.openDrawer(gravity);
        }
    }

    /**
     * Both modes use the bar's own icon, so the icon is set the same way whatever mode is current.
     */
    public void setIcon(int resId) {
        switch (mMode) {
            case DRAWER:
                mActionBar.setIcon(resId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setIcon(resId);
                break;
        }
    }

    /**
     * In drawer mode the bar's title flag is off, so the text goes into the custom view. Back mode
     * turns DISPLAY_SHOW_TITLE on, so the bar's own title is used there.
     */
    public void setTitle(int titleResId) {

        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, titleResId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(titleResId);
                break;
        }

    }

    public void setTitle(String title) {
        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, title);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(title);
                break;
        }
    }

    /**
     * Inflating lt_custom_abs_right replaces the previous custom view, so the toggle listeners and
     * the tinted icon must be applied again to the new views. Display options stay as they are, so
     * in back mode the new custom view stays hidden.
     */
    public void setTitleWithIcon(int titleResId) {

        ClickToToggleDrawerListener clickToToggleDrawerListener = new ClickToToggleDrawerListener();

        mActionBar.setCustomView(R.layout.lt_custom_abs_right);

        mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer).setOnClickListener(clickToToggleDrawerListener);
        mActionBar.getCustomView().findViewById(R.id.ly_toggle_drawer).setOnClickListener(clickToToggleDrawerListener);
        mActionBar.getCustomView().findViewById(R.id.btn_badge).setOnClickListener(clickToToggleDrawerListener);

        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);

        Drawable resourceMenu = UiUtils.getTintedDrawable(mActivity, mActivity.getResources(), R.drawable.ic_navigation_drawer, R.color.navbar_text);
        ((ImageView) mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer)).setImageDrawable(resourceMenu);

        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, titleResId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(titleResId);
                break;
        }
    }

    /**
     * Same rebuild as setTitleWithIcon, using the feedback layout. That layout also has an imgDone
     * image, tinted with navbar_icons, which gets no click listener here.
     */
    public void setTitleFeedback(int titleResId) {

        ClickToToggleDrawerListener clickToToggleDrawerListener = new ClickToToggleDrawerListener();

        mActionBar.setCustomView(R.layout.lt_custom_abs_feedback);

        mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer).setOnClickListener(clickToToggleDrawerListener);
        mActionBar.getCustomView().findViewById(R.id.ly_toggle_drawer).setOnClickListener(clickToToggleDrawerListener);
        mActionBar.getCustomView().findViewById(R.id.btn_badge).setOnClickListener(clickToToggleDrawerListener);

        Drawable resourceDone = UiUtils.getTintedDrawable(mActivity, mActivity.getResources(), R.drawable.new_ic_action_accept, R.color.navbar_icons);
        ((ImageView) mActionBar.getCustomView().findViewById(R.id.imgDone)).setImageDrawable(resourceDone);

        Drawable resourceMenu = UiUtils.getTintedDrawable(mActivity, mActivity.getResources(), R.drawable.ic_navigation_drawer, R.color.navbar_text);
        ((ImageView) mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer)).setImageDrawable(resourceMenu);

        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);

        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, titleResId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(titleResId);
                break;
        }
    }

    /**
     * Same rebuild as setTitleFeedback, but imgDone shows an add icon instead of an accept icon.
     */
    public void setTitleAddCard(int titleResId) {
        ClickToToggleDrawerListener clickToToggleDrawerListener = new ClickToToggleDrawerListener();

        mActionBar.setCustomView(R.layout.lt_custom_abs_add_card);

        mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer).setOnClickListener(clickToToggleDrawerListener);
        mActionBar.getCustomView().findViewById(R.id.ly_toggle_drawer).setOnClickListener(clickToToggleDrawerListener);
        mActionBar.getCustomView().findViewById(R.id.btn_badge).setOnClickListener(clickToToggleDrawerListener);

        Drawable resourceDone = UiUtils.getTintedDrawable(mActivity, mActivity.getResources(), R.drawable.ic_action_content_add, R.color.navbar_icons);
        ((ImageView) mActionBar.getCustomView().findViewById(R.id.imgDone)).setImageDrawable(resourceDone);

        Drawable resourceMenu = UiUtils.getTintedDrawable(mActivity, mActivity.getResources(), R.drawable.ic_navigation_drawer, R.color.navbar_text);
        ((ImageView) mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer)).setImageDrawable(resourceMenu);

        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);

        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, titleResId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(titleResId);
                break;
        }
    }

    /**
     * The back indicator is tinted and set on every call, even in back mode, and it goes through
     * the passed activity's support bar rather than mActionBar. Display options change only on the
     * switch into back mode.
     */
    public void setBackNavigateMode(AmberActivity activity) {

        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.abc_ic_ab_back_material);
        drawable.setColorFilter(activity.getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        activity.getSupportActionBar().setHomeAsUpIndicator(drawable);

        if (this.mMode != AmberDrawerActionBarHelperMode.NAVIGATE_BACK) {
            // DISPLAY_SHOW_CUSTOM is left out, so the custom view and its ab_title disappear and
            // the bar's own title and up arrow take over.
            int options = ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
            mActionBar.setDisplayOptions(options);
            this.mMode = AmberDrawerActionBarHelperMode.NAVIGATE_BACK;
        }
    }

    public void setDrawerMode() {
        if (this.mMode != AmberDrawerActionBarHelperMode.DRAWER) {
            // setDisplayOptions on the next line replaces every flag anyway, including home-as-up.
            mActionBar.setDisplayHomeAsUpEnabled(false);

            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            this.mMode = AmberDrawerActionBarHelperMode.DRAWER;
        }
    }

    /**
     * One instance is shared by the toggle button, its surrounding layout and the badge, so a tap
     * on any of them toggles the drawer.
     */
    private class ClickToToggleDrawerListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            toggle();
        }
    }

    enum AmberDrawerActionBarHelperMode {
        DRAWER, NAVIGATE_BACK
    }

}
