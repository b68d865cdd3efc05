/*
 * A title-less Dialog that shows dialog_out_of_area and closes when its OK button is tapped.
 */
package uk.co.beldanor.lib.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import uk.co.beldanor.lib.R;

/**
 * Tells the user that the pickup is outside the area served; OK closes it.
 */
public class OutOfAreaDialog extends Dialog implements View.OnClickListener {

    public OutOfAreaDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_out_of_area);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is itself the listener, so the id picks out which view was tapped.
        if (v.getId() == R.id.btn_ok) {
            dismiss();
        }
    }
}
