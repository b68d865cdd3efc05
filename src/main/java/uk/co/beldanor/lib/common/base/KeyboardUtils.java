package uk.co.beldanor.lib.common.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

  private KeyboardUtils() {
    throw new AssertionError("Instantiating utility class.");
  }

  /**
   * Hide the on screen keyboard if a view has focus.
   */
  public static void tryToHideSoftKeyboard(Activity activity) {
    // On screen keyboard
    View view = activity.getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }
}
