/*
 * Lists every zone for one module type, split into zones that already have modules of that type
 * and zones that do not, and opens ConfigZone for the zone the user taps. The module type comes
 * from the launching Intent; onCreate closes the screen when it is absent. onStart queries both
 * groups, filling mZonesWith first because getZonesWithoutMod filters against it, and flattens
 * them into one items list of section headers and entries. EntryAdapter renders that list. onPause
 * and onResume keep the scroll position across pauses.
 */
package com.tallelix.myvario;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.EntryItem;
import com.tallelix.myvario.utils.Item;
import com.tallelix.myvario.utils.SectionItem;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

public class ConfigEditZone extends ListActivity
{

	private static final String LOG_TAG = "ConfigEditZone";
	
	private NexhoApplication mApplication = null;
	/**
	 * Module type from the "ModuleType" extra; -1 means it was missing. It selects the title, the
	 * section labels, the source table and the entry icons.
	 */
	private int mModuleType;
	
	private List<Zone> mZonesWith = new ArrayList<Zone>();
	private List<Zone> mZonesWithout = new ArrayList<Zone>();
	
	private EntryAdapter mAdapter;
	/**
	 * Flat list of SectionItem headers and EntryItem rows; position here equals the ListView
	 * position used in onListItemClick.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	
	// Memorizaciones para mantener igual al retomar la Activity
	private int mCurrentPosition = 0;
	/**
	 * Pixel offset of the first visible row from the list top, paired with mCurrentPosition for
	 * setSelectionFromTop.
	 */
	private int mTopOffset = 0;
	
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu);
		
		mApplication = (NexhoApplication) getApplication();
		
		Intent laIntent = this.getIntent(); 
		mModuleType = laIntent.getIntExtra("ModuleType", -1);
		
		// getIntExtra returns -1 when the extra is absent, so -1 is treated as missing input and
		// the activity finishes.
		if (mModuleType == -1)
		{
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
		}
		else
		{

    		// The custom title is set only after setContentView, matching the request made at the
    		// top of onCreate.
    		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
    		TextView textTitle = (TextView)findViewById(R.id.textTitle);
    		displayTitle(mModuleType, textTitle);
		}
	}
	
	@Override
	protected void onStart()
	{		
		mZonesWith.clear();
		mZonesWithout.clear();
		// ArrayAdapter works on the list it was given, so clearing the adapter also empties items;
		// without this each onStart would append both sections again.
		if (mAdapter != null)
			mAdapter.clear();
		
		// Componer el/los arrays de zonas.
		mZonesWith = Zone.getZonesWithMod(mApplication.getDb(), mModuleType);
		// A null result is replaced with an empty list so the loop below and the filtering in
		// getZonesWithoutMod can iterate safely.
		if (mZonesWith == null)
		{
			mZonesWith = new ArrayList<Zone> ();
			Log.d(LOG_TAG, "No hay zonas con módulos");
		}
		
		String nezt = getResources().getString(R.string.existing_zones_with);
		// The resource string is a format pattern filled with the module-type label from
		// getModTypeAsString.
		String title = String.format(nezt, getModTypeAsString());
		items.add(new SectionItem(title));
		for (Zone z : mZonesWith)
			items.add(new EntryItem(z.getName(), z));
		
		// Must run after mZonesWith is filled, because zones found there are removed from this
		// result.
		mZonesWithout = getZonesWithoutMod();
		if (mZonesWithout == null)
		{
			Log.d(LOG_TAG, "No hay zonas sin módulos");
			mZonesWithout = new ArrayList<Zone> ();
		}
		nezt = getResources().getString(R.string.existing_zones_without);
		title = String.format(nezt, getModTypeAsString());
		items.add(new SectionItem(title));
		for (Zone z : mZonesWithout)
			items.add(new EntryItem(z.getName(), z));
		
		// A new adapter is built on every onStart over the same items list.
		mAdapter = new EntryAdapter(this, items);
		setListAdapter(mAdapter);

		
		super.onStart();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(LOG_TAG, "onActivityResult() y resultCode = "+resultCode);
		// Request code 1 is the one used when opening ConfigZone from onListItemClick.
		if(resultCode == RESULT_OK && requestCode == 1)
		{
			mZonesWith.clear();
			mZonesWithout.clear();
			mAdapter.clear();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Si la aplicación vuelve de segundo plano, se reinicia desde MainActivity
	@Override
	protected void onResume() 
	{
		// Mantener la misma vista que en onPause
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		
		super.onResume();
		// When the app returns from the background, the task is restarted from MainActivity
		// instead of resuming this screen.
		if (MyLifecycleHandler.isApplicationInBackground()) 
		{
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");
			Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
		}
	}
	
	// Memorizar item seleccionado (current index) para mostrarlo en el mismo
	@Override
	protected void onPause()
	{
		mCurrentPosition = getListView().getFirstVisiblePosition();
		// getChildAt(0) is null when the list shows no rows, so the offset falls back to 0.
		View v =getListView().getChildAt(0);
		mTopOffset  = (v == null) ? 0 : v.getTop();
	
		super.onPause();
	}
	

	@Override	
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		
		// Section headers are ignored; only EntryItem rows open ConfigZone, with the module type
		// and the chosen zone as extras.
		if(!items.get(position).isSection()){
			
			EntryItem entry = (EntryItem) items.get(position);
			Zone zone = entry.zone;
			
			Intent i = new Intent (this, ConfigZone.class);
			i.putExtra("ModuleType", mModuleType);
			i.putExtra("Zone", zone);
			startActivityForResult(i, 1);
	    }

		super.onListItemClick(l, v, position, id);
	}
	

	private void displayTitle(int modType, TextView title)
	{
		// Type 200 has no case here, so it reaches default and gets the same "others" title that
		// getModTypeAsString returns for it.
		switch (modType)
		{
    	case 199: title.setText(R.string.temp);
    										break;
    	case 201:title.setText(R.string.ligths);
    										break;
    	case 202:title.setText(R.string.motors);
    										break;
    	default: title.setText(R.string.others) ;
    										break;
    	}
	}
	
	
	private String getModTypeAsString()
	{
		switch (mModuleType)
		{
    	case 199: return getString(R.string.temp);
    	case 200: 		return getString(R.string.others);
    	case 201: 		return getString(R.string.ligths);
    	case 202: 		return getString(R.string.motors);
    	}
	
		// Any unknown module type is labelled "?" in the section headers.
		return "?";
	}
	
	/*
	 * return: Devuelve un Array con las zonas donde no hay módulos del tipo mModuleType
	 */
	private List<Zone> getZonesWithoutMod()
	{
		// Reads all zones from ZoneLoad for type 200 or from Zone otherwise, sorted by the first
		// column, and keeps those whose code is absent from mZonesWith. For example, codes 1,2,3
		// with code 2 in mZonesWith give 1 and 3. Returns null when an exception is caught.
		SQLiteDatabase db = mApplication.getDb();
		List<Zone> zones = new ArrayList<Zone>();
		Zone lZone;
		Cursor c = null;
		
		try 
		{
			db.beginTransaction();
			
			switch (mModuleType)
			{
			case 200:
				
				// "1 ASC" orders by the first selected column, identifier.
				c = db.query ("ZoneLoad", new String [] {"identifier", "name"}, null, null, null, null, "1 ASC");
				
				int colIdIndx = c.getColumnIndex("identifier");
				int colNameIndx = c.getColumnIndex("name");
				
				if (c.moveToFirst()) 
				{
					do 
					{
						lZone = new Zone(c.getInt(colIdIndx), c.getString(colNameIndx));
						zones.add(lZone);
					}
					while (c.moveToNext());
				}
				
				// With no rows, the empty list is returned as it is.
				if (!zones.isEmpty())
				{
					List<Zone> filterZones = new ArrayList<Zone>();

					for (Zone z : zones)
					{
						// Matching uses getCode, not equals, so a zone is dropped whenever any
						// zone in mZonesWith has the same code.
						boolean isContained = false;
						for (Zone z2 : mZonesWith)
						if (z2.getCode() == z.getCode())
							isContained = true;
						
						if (!isContained)
						{
							// contains relies on Zone.equals to skip duplicates within the query
							// result.
							if (!filterZones.contains(z))
								filterZones.add(z);
						}
					}
					// Marking success before the return lets endTransaction in finally commit
					// instead of rolling back.
					db.setTransactionSuccessful();
					return filterZones;
				}
				else
					return zones;
			
			default:
				
				// Same pattern as the type-200 branch, but read from the Zone table.
				c = db.query ("Zone", new String [] {"identifier", "name"}, null, null, null, null, "1 ASC");
				
				 colIdIndx = c.getColumnIndex("identifier");
				 colNameIndx = c.getColumnIndex("name");
				
				if (c.moveToFirst()) 
				{
					do 
					{
						lZone = new Zone(c.getInt(colIdIndx), c.getString(colNameIndx));
						zones.add(lZone);
					}
					while (c.moveToNext());
					
					List<Zone> filterZones = new ArrayList<Zone>();

					for (Zone z : zones)
					{
						boolean isContained = false;
						for (Zone z2 : mZonesWith)
						if (z2.getCode() == z.getCode())
							isContained = true;
						
						if (!isContained)
						{
							if (!filterZones.contains(z))
								filterZones.add(z);
						}
					}
					db.setTransactionSuccessful();
					return filterZones;
				}
				else
					return zones;
			}
		} 
		catch (Exception e) 
		{e.printStackTrace();} 
		finally 
		{
			// Runs on every return path, including the returns inside the try, and closes the
			// cursor if it is still open.
			db.endTransaction();
			if(c != null && !c.isClosed())
			    c.close();
		}
		// Reached only after an exception; onStart turns null into an empty list.
		return null;
	}
	
	
	
	/**
	 * ArrayAdapter con dos cajas (SectionCategory / ItemCategory)
	 */		
	public class EntryAdapter extends ArrayAdapter<Item> 
	{
		private Context context;
		/**
		 * Holds the same list passed to the constructor, so it is the list ArrayAdapter reads and
		 * clears.
		 */
		private ArrayList<Item> items = new ArrayList<Item>();
		private LayoutInflater inflater;
		
		public EntryAdapter(Context context, ArrayList<Item> items) 
		{
			// Resource id 0 is passed because getView inflates its own layouts and never uses the
			// default one.
			super(context,0, items);
			this.context = context;
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A new row is inflated on every call and convertView is not reused, so section and
			// entry layouts never get mixed up.
			final Item i = items.get(position);
			if (i != null) 
			{
				if(i.isSection()){
					SectionItem si = (SectionItem)i;

					convertView = inflater.inflate(R.layout.list_item_section, null);
					// Click handlers are removed and long click is disabled so header rows do not
					// react.
					convertView.setOnClickListener(null);
					convertView.setOnLongClickListener(null);
		    		convertView.setLongClickable(false);
		    		
		    		TextView tvSectionTxt = (TextView) convertView.findViewById(R.id.list_item_section_text);
		    		tvSectionTxt.setText(si.getTitle());
				}else{
					EntryItem ei = (EntryItem)i;

					convertView = inflater.inflate(R.layout.list_item_entry, null);
					TextView title = (TextView) convertView.findViewById(R.id.tv_edit_zone_item_text);
					
					ImageView icon = (ImageView) convertView.findViewById(R.id.iv_edit_zone_item_icon);
					// blindType is always 0 here, so for type 202 setIcon reaches its default
					// icon.
					int blindType = 0;
					setIcon(icon, blindType);
					
					title.setText(ei.title);
				}
			}
			return convertView;
		}
		
		/**
		 * Chooses the entry icon from mModuleType; for type 202, blindType picks among several
		 * icons, and any value outside 1, 2, 4, 5, 6 uses the generic one.
		 */
		private void setIcon(ImageView element_icon, int blindType)
		{
			switch (mModuleType)
			{
			case 201: element_icon.setImageResource(R.drawable.icn_luces);
											break;
			
			case 202: 
											
											switch (blindType)
					    					{
											case 4:
					    															element_icon.setImageResource(R.drawable.icn_persianas_pujol);
					    															break;
					    						
											case 1:
						    							element_icon.setImageResource(R.drawable.icn_persianas_eosx);
						    							break;
												
											case 2:
					    															element_icon.setImageResource(R.drawable.icn_persianas_eos);
					    															break;
												
											case 5:element_icon.setImageResource(R.drawable.icn_persianas_gerwin);
					    															break;

											case 6: element_icon.setImageResource(R.drawable.icn_persianas_doha);
					    															break;
						    							
											default: 
					    						 element_icon.setImageResource(R.drawable.icn_persianas);
					    						
					    						 break;
					    						
					    					}
				    						break;
				    					
			case 199: 
												element_icon.setImageResource(R.drawable.icn_climatizacion);
				    							 break;
				    							
			default: 
					element_icon.setImageResource(R.drawable.icn_otros_equipos);
					
					break;
					
			}
		}
		
	}
}
