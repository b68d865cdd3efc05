/*
 * Lets the user switch the default tip on or off and choose its percentage; both values are read
 * from and written to the app Settings. Flipping the switch enables or disables the tip fields and
 * saves at once. The seek bar snaps to multiples of 5, with 1 as the floor, and saves only when
 * the user lets go.
 */
package uk.co.beldanor.lib.activities;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;

public class TipsActivity extends AmberActivity {

	private TextView txtDefaultTips, txtLabelInfo;
	private SeekBar seekPercentage;
	private Settings mAppSettings;
	private SwitchCompat switchTips;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tips);		
		mAppSettings = AmberApp.getSettings();
		
		initDrawer();
		initViews();
		initActions();
	}
	
	/**
	 * The switch itself is never disabled, so the user can always turn the fields back on.
	 */
	private void enableFields (boolean bStatus) {
		txtDefaultTips.setEnabled(bStatus);
		txtLabelInfo.setEnabled(bStatus);
		seekPercentage.setEnabled(bStatus);
	}

	/**
	 * txtDefaultTips is assigned before the seek bar is set up, so setProgressLabelText can write
	 * the initial label.
	 */
	private void initViews() {
		txtDefaultTips = (TextView) findViewById(R.id.txtDefaultTips);
		txtLabelInfo = (TextView) findViewById(R.id.txtDefaultTipsInfo);
        initPercentageSeekBar();
        initSwitch();
	}
	
	private void initSwitch() {
		switchTips = (SwitchCompat) findViewById(R.id.DefaultTipsSwitch);
		
		//initialise property with user setting that was set most recently
		switchTips.setChecked(mAppSettings.getDefaultTipEnabled());
		
		//enable or disable controls to match the setting
		enableFields(mAppSettings.getDefaultTipEnabled());
		
		switchTips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		      @Override
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	// persist on/off as settings
		  		enableFields(isChecked);

		  		//Save the new value
	 			mAppSettings.setDefaultTipsEnabled(isChecked);
		      }
		    });
	}


	private void initPercentageSeekBar() {
		seekPercentage = (SeekBar) findViewById(R.id.seekDefaultTips);
        Integer currentPercentage = mAppSettings.getDefaultTipPercentage(); 
        // The stored value is applied before initActions attaches the listener, so it is shown
        // unsnapped and not saved again.
        seekPercentage.setProgress(currentPercentage);
		setProgressLabelText(currentPercentage);
	}
	
	 private void initDrawer() {
	        bootstrapDrawer().setTitle(getString(R.string.nav_tips)); 
	    }

		/**
		 * The label text comes from the seek bar's current progress; the argument is not read.
		 */
		private void setProgressLabelText(Integer progress) {
			
			if(txtDefaultTips != null) {
				String text = String.format(this.getString(R.string.actv_def_tips_value),  seekPercentage.getProgress());
				txtDefaultTips.setText(text);	
			}
		}
	private void initActions() {
		seekPercentage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	
				// Saving only on release avoids a settings write for every step while dragging.
				mAppSettings.setDefaultTipPercentage(seekPercentage.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// round down to a multiple of 5, with a minimum of 1
			    progress = progress / 5;
			    progress *= 5;
			    progress = (progress == 0) ? 1 : progress;
			    seekBar.setProgress(progress);
			    
				setProgressLabelText(progress);
			}
		});
	
	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// Home closes the screen, and the item is still passed on to the superclass.
		if (itemId == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
	
	
    /**
     * This screen requests no permissions.
     */
    @Override
    public void checkPermissions() {

    }

	@Override
	public void onPermissionDenied(String permission) {

	}
}
