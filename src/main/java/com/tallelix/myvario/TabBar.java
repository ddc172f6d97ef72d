package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tallelix.myvario.utils.dbentities.Zone;

public class TabBar extends TabActivity {
	private static final String LOG_TAG="TabBar";

	private static final String TAG_FAV = "Favorites";
	private static final String TAG_ZONE = "Zones";
	private static final String TAG_PROGR = "Programms";
	private static final String TAG_CONF = "Configuration";
	
	private TabHost mTabHost;
	private int mModuleType;
	private AlertDialog.Builder mAlertBox;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    // Must come before setContentView; the title layout itself is set only after the extra is
	    // checked.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.tabs);
		createAlertBox();
		
		// -1 marks a missing extra. Without a module type no tab can be built, so the activity
		// finishes before any setup.
		mModuleType = getIntent().getIntExtra("ModuleType", -1);
		if (mModuleType == -1) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
			return;
		}
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	    
	    TextView myTitle = (TextView) findViewById(R.id.textTitle);
	    // The title text is derived from the module type, not from a fixed string.
	    Zone.setModuleTypeString(mModuleType, myTitle);
    
		mTabHost = getTabHost();
		
		getResources();
		
		// ORDEN ESTABLECIDO PARA LAS PESTAÑAS
		addTabFavorites();
		// Each tab passes on the same ModuleType extra, so every child activity sees the module
		// this bar was opened for.
		addTabZones();
		addTabProgramms();
		addTabSettings();
		
	    
		// Index 1 is the Zones tab, because of the add order above. Changing that order changes
		// which tab opens first.
		mTabHost.setCurrentTab(1);
		
	} //onCreate 
	
	private void createAlertBox()
	{
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {					
			}
		});
	}

	
	
	/**
	 * Each tab inflates its own indicator view. It is not attached to the TabWidget, and addTab
	 * places it there.
	 */
	private void addTabFavorites(){
		// Create an Intent to launch an Activity for the tab
		Intent intent_fav = new Intent(this, FavoritesMenu.class);
		intent_fav.putExtra("ModuleType", mModuleType);
		
		// Initialize a TabSpec for each tab and add it to the TabHost
		TabHost.TabSpec spec = mTabHost.newTabSpec(TAG_FAV);
		LayoutInflater inflater = LayoutInflater.from(TabBar.this);
		View tabLayout = inflater.inflate(R.layout.tab_indicator, 
	              this.getTabWidget(), 
	              false);
		
		TextView title = (TextView) tabLayout.findViewById(R.id.title);
		title.setText(R.string.tab_fav);
		ImageView image = (ImageView) tabLayout.findViewById(R.id.icon);
		image.setImageResource(R.drawable.ic_tab_favorites);
		spec.setIndicator(tabLayout);
		spec.setContent(intent_fav);
		mTabHost.addTab(spec);
	}
	private void addTabZones(){
		// Create an Intent to launch an Activity for the tab
		Intent intent_zones = new Intent(this, MenuSelectZone.class);
		intent_zones.putExtra("ModuleType", mModuleType);

		// Initialize a TabSpec for each tab and add it to the TabHost
		TabHost.TabSpec spec = mTabHost.newTabSpec(TAG_ZONE);
		LayoutInflater inflater = LayoutInflater.from(TabBar.this);
		View tabLayout = inflater.inflate(R.layout.tab_indicator, 
	              this.getTabWidget(), 
	              false);

		TextView title = (TextView) tabLayout.findViewById(R.id.title);
		title.setText(R.string.tab_zones);
		ImageView image = (ImageView) tabLayout.findViewById(R.id.icon);
		image.setImageResource(R.drawable.ic_tab_zones);
		
		spec.setIndicator(tabLayout);
		spec.setContent(intent_zones);
		mTabHost.addTab(spec);
	}
	
	private void addTabProgramms(){
		// Create an Intent to launch an Activity for the tab
		Intent intent_progr = new Intent(this, ProgramsMain.class);
		intent_progr.putExtra("ModuleType", mModuleType);
		
		// Initialize a TabSpec for each tab and add it to the TabHost
		TabHost.TabSpec spec = mTabHost.newTabSpec(TAG_PROGR);
		LayoutInflater inflater = LayoutInflater.from(TabBar.this);
		View tabLayout = inflater.inflate(R.layout.tab_indicator, 
	              this.getTabWidget(), 
	              false);

		TextView title = (TextView) tabLayout.findViewById(R.id.title);
		title.setText(R.string.tab_programms);
		ImageView image = (ImageView) tabLayout.findViewById(R.id.icon);
		image.setImageResource(R.drawable.ic_tab_programms);

		spec.setIndicator(tabLayout);
		spec.setContent(intent_progr);
		mTabHost.addTab(spec);
	}
	
	private void addTabSettings(){
		// Create an Intent to launch an Activity for the tab
		Intent intent_settings = new Intent(this, Configuration.class);
		intent_settings.putExtra("ModuleType", mModuleType);
		
		// Initialize a TabSpec for each tab and add it to the TabHost
		TabHost.TabSpec spec = mTabHost.newTabSpec(TAG_CONF);
		LayoutInflater inflater = LayoutInflater.from(TabBar.this);
		View tabLayout = inflater.inflate(R.layout.tab_indicator, 
	              this.getTabWidget(), 
	              false);

		TextView title = (TextView) tabLayout.findViewById(R.id.title);
		title.setText(R.string.tab_conf);
		ImageView image = (ImageView) tabLayout.findViewById(R.id.icon);
		image.setImageResource(R.drawable.ic_tab_settings);
		
		spec.setIndicator(tabLayout);
		spec.setContent(intent_settings);
		mTabHost.addTab(spec);
	}


}
