/*
 * Shows an error screen whose message, support-call button and two extra text views are controlled
 * by intent extras that the static show methods write and onCreate reads back. Creating the screen
 * logs an analytics event. The done handler closes the screen, and the call handler starts a
 * support call through CallHelper.
 */
package uk.co.beldanor.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;

public class ErrorActivity extends AmberActivity {

    /**
     * Opens the screen with an empty message, the call button shown and the extra texts kept
     * visible.
     */
    public static void show(Context context) {
        show(context, "", true, false);
    }

    public static void show(Context context, String msg, Boolean showCallButton, Boolean hideText) {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("message", msg);
        intent.putExtra("hasCallButton", showCallButton);
        intent.putExtra("hideText", hideText);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_error);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        // Missing extras fall back to showing the call button but hiding text2 and text3. This is
        // the opposite of the no-argument show, which passes hideText as false.
        boolean hasCallButton = getIntent().getBooleanExtra("hasCallButton", true);
        boolean hideText = getIntent().getBooleanExtra("hideText", true);
        String message = getIntent().getStringExtra("message");
        if (!hasCallButton)
            findViewById(R.id.btn_call).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.text1)).setText(message);
        if(hideText)
        {
            findViewById(R.id.text2).setVisibility(View.GONE);
            findViewById(R.id.text3).setVisibility(View.GONE);
        }

        Analytics.logEvent("OPPS_ERROR_MESSAGE");
    }

    /**
     * Wired from the layout as a click handler; it only closes this screen.
     */
    public void onDone(View view) {
        finish();
    }

    public void onMakeCall(View view) {
        new CallHelper(this).callSupport();
    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    @Override
    public void checkPermissions()    {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }
}
