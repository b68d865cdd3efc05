/*
 * Shows a fully-booked notice for a target time that show passes in as epoch milliseconds.
 * onCreate reads the time, has init put it in the text view as hours and minutes, and logs an
 * analytics event. The two handlers either close the screen or place a support call.
 */
package uk.co.beldanor.lib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;

public class FullyBookedActivity extends AmberActivity
{
	public static void show(Activity activity, long targetTime)
	{
		Intent intent = new Intent(activity, FullyBookedActivity.class);
		intent.putExtra("extraTime", targetTime);
		activity.startActivity(intent);
	}

	private TextView mTvTime;
	private long mTargetTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fully_booked);

		Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(toolbar);

		mTvTime = (TextView) findViewById(R.id.tv_time);
		// A missing extra gives 0, which init formats as the clock time of the epoch in the
		// device's default time zone.
		mTargetTime = getIntent().getLongExtra("extraTime", 0);

		init();

		Analytics.logEvent("FULLY_BOOKED_ALERT");
	}

    @SuppressLint("SimpleDateFormat")
    private void init(){
        Date date = new Date(mTargetTime);
		// HH gives a 24-hour clock, so a target of 5:05 pm local time shows as 17:05.
		mTvTime.setText(new SimpleDateFormat("HH:mm").format(date));
	}

	public void onOk(View view){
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
