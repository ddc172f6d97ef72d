package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * This class will show the second tab bar, which will be common for the
 * sensor/scene selection and configuration When a button is tapped,
 * this will launch its corresponding activity in a tab. That activity
 * will only hold the previous menu (add, create, ...). This approach
 * allows us to get into specific menus (add/edit/remove/...) forcing
 * the whole 2nd tabbar to appear.
 */

public class SecondaryTabBar extends TabActivity {

	private static final String LOG_TAG = "SecondaryTabBar";
	private TabHost mTabHost;
	private static final String TAG_FAV = "Favorites";
	private static final String TAG_ZONE = "Zones";

	// getting from the intent the type of module (sensor/scene) treated
	private int mModuleType;

	private AlertDialog.Builder mAlertBox;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; setFeatureInt below must come after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.tabs);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		createAlertBox();

		// Get the original parameters
		mModuleType = getIntent().getIntExtra("ModuleType", -1);

		if (mModuleType == -1) { // correct value is exclusive (switch/scene)
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
			return;
		}

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		// textTitle lives in custom_title, so it is only found after setFeatureInt has installed
		// that layout.
		TextView textView = (TextView) findViewById(R.id.textTitle);

		if (mModuleType == 203)
			textView.setText(R.string.scenes_title);
		else
			textView.setText(R.string.security_title);

		mTabHost = getTabHost();

		getResources();

		/** Creating tab by tab */
		addTabSelect();
		// Tab order fixes the indices: select is 0 and configure is 1, which setCurrentTab(0)
		// relies on.
		addTabConfigure();

		// this needs to address to the index of the added tabs
		mTabHost.setCurrentTab(0);
	}

	/**
	 * Select tab. Its content activity is chosen by mode, and it receives no ModuleType extra.
	 */
	private void addTabSelect() {

		Intent intent;

		if (mModuleType == 203)
			intent = new Intent(this, MenuSelectScene.class);
		else
			intent = new Intent(this, MenuSelectSensor.class);

		// Initialize a new Spec and set its indicator and content:
		TabHost.TabSpec mSpec = mTabHost.newTabSpec(TAG_FAV);

		// Indicator View
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, getTabWidget(), false);
		// Inflated without attaching; addTab places the indicator in the tab widget.
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(R.string.tab_zones);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_tab_zones);

		mSpec.setIndicator(tabIndicator);
		mSpec.setContent(intent);

		mTabHost.addTab(mSpec);
	}

	private void addTabConfigure() {

		Intent intent = new Intent(this, SecTabBarConfigureMenu.class);
		// Forwarded so SecTabBarConfigureMenu picks scene or sensor mode; without it that activity
		// finishes immediately.
		intent.putExtra("ModuleType", mModuleType);

		TabHost.TabSpec mSpec = mTabHost.newTabSpec(TAG_ZONE);

		// Indicator View
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(R.string.tab_conf);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_tab_settings);
		mSpec.setIndicator(tabIndicator);
		mSpec.setContent(intent);

		mTabHost.addTab(mSpec);
	}

	private void createAlertBox() {

		mAlertBox = new AlertDialog.Builder(SecondaryTabBar.this,
				R.style.MyDialogTheme);
		// Do nothing in the related click listener
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
	}
}
