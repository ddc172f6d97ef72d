package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.programs.ProgOptionsMenu;
import com.tallelix.myvario.programs.Program;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProgramsMain extends ListActivity {
	
	private static final String LOG_TAG = "ProgramsMain";
	
	private NexhoApplication mApplication = null;
	
	private int mModuleType;
	
    private AlertDialog.Builder mAlertBox;
    
    private ZoneAdapter mAdapter;
    private List<Zone> mProgrammedZones;
    
    private List<Zone> mZoneFullList;
    
    private CheckedTextView mChkOneZone;
    private CheckedTextView mChkMultipleZones;
    private CheckedTextView mChkAllZones;
    
    private List<Integer> mZoneTipoPS = new ArrayList<Integer>();
    
    private int multipleSelectionType = 0;
    private boolean hayPS433 = false;
    private boolean hayPS868 = false;
    
    private IncomingHandler mInHandler;
    private ProgressDialog mProgressBar;
    
    private Button mBproceed;
    
    private boolean prevStateOneZoneButton;

    private int mCurrentPosition = 0;
    private int mTopOffset = 0;
   @Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.programs_zones);
		
		// Get the application instance
		mApplication = (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler(this);
		
		// Init Dialog
		createDialogs();
		
		getExtras();
		
		mChkOneZone = (CheckedTextView) findViewById(R.id.prog_one_zone);
		mChkMultipleZones = (CheckedTextView) findViewById(R.id.prog_some_zones);
		mChkAllZones = (CheckedTextView) findViewById(R.id.prog_all_zones);
		mBproceed = (Button) findViewById(R.id.b_prog_proceed);
		
		multipleSelectionType = 0;
				
		setButtonsActions();

	}
	
	@Override
	protected void onResume() {
		// Some action may modify the programs of this type. We need to refresh this screen
		setCurrentStatus(); 
		// Restores the scroll position saved in onPause; the adapter is rebuilt just before, so
		// without this the list would jump back to the top.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		
		super.onResume();
		
		if(MyLifecycleHandler.isApplicationInBackground())
		{
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
		    Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
		    Log.i(LOG_TAG, "#################################################\n\n");
		    
			// Coming back from background restarts the task at MainActivity instead of showing
			// this screen.
			final Intent launchDashboard = Intent.makeRestartActivityTask(new Intent(
					getApplicationContext(), MainActivity.class).getComponent());
			startActivity(launchDashboard);
		} else {
			// Despachar sync con la lista completa de zonas
			mZoneFullList = getAllZones();
			// Replies come through mInHandler; messages 48, 49 and 51 rebuild the list through
			// setCurrentStatus.
			Program.checkSync(this, mInHandler, mModuleType, mZoneFullList);
		}
	}

	@Override
	protected void onRestart() {
		// Returning from a child activity clears the group lock and all checks, so a new selection
		// starts empty.
		multipleSelectionType = 0;
		
		if(mAdapter != null) {
			mAdapter.clearChecked();
			mAdapter.notifyDataSetChanged();
		}
		
		super.onRestart();
	}

	@Override
	protected void onPause() {
		mCurrentPosition = getListView().getFirstVisiblePosition();
	    View v = getListView().getChildAt(0);
	    // The offset of the first visible row is kept so that the position is exact to the pixel,
	    // not just the row.
	    mTopOffset = (v == null) ? 0 : v.getTop();
	    
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent intent;
		CheckBox chk;
		
		Log.i(LOG_TAG, "Pulsado la zona " + String.valueOf(position + 1));
		
		mCurrentPosition = position;
					    
		Zone zone = (Zone) l.getItemAtPosition(position);
		chk = (CheckBox) v.findViewById(R.id.checkbox);
		
	    // Selection rule for 202: when both PS433 and PS868 zones exist, the first checked zone
	    // fixes the group (1 for tipo 0, 2 otherwise) and getView disables the other group's
	    // checkboxes.
	    if (mModuleType == 202) {
	    	if(hayPS868 && hayPS433) {
	    		if(chk.isEnabled()) {	
	    			if(multipleSelectionType == 0) {	// Inicialmente
	    				chk.toggle();
	    				if (chk.isChecked()) {
	    					if(mZoneTipoPS.get(position) == 0) {
	    						multipleSelectionType = 1;	// PS433
	    					} else {
	    						multipleSelectionType = 2;	// PS868
	    					}
	    				}
	    			} else {
	    				chk.toggle();
	    				// The adapter flag for this position is not updated until after this
	    				// block, so a count of 1 here means the box just unchecked was the last
	    				// one; the group lock is then released.
	    				if(!chk.isChecked() && mAdapter.anyChecked() <= 1) {
	    					multipleSelectionType = 0;
	    				}
    				}
	    			
	    			// Redraws the rows so the enable and disable rules in getView follow the new
	    			// multipleSelectionType.
	    			mAdapter.notifyDataSetChanged();
	    		}
	    	} else {
	    		chk.toggle();
	    	}
	    } else {
	    	chk.toggle();
	    }
	    
		// The adapter holds the checked state; the row checkbox is a recycled view and cannot be
		// relied on to keep it once the list scrolls.
		mAdapter.set(position, chk.isChecked());
		
		// In single zone mode a tap opens programming for that zone at once, and the checkbox flag
		// set above plays no part.
		if(mChkOneZone.isChecked()) {
			// Comprobar si las zonas a programar tienen PS433. Si es asi, entonces se debe seleccionar el tipo de global programs a usar
			ArrayList<Zone> zone_l = new ArrayList<Zone>();
			zone_l.add(zone);
			// Any PS433 zone sends the user to GlobalProgsSelection first; every other case goes
			// straight to ProgOptionsMenu.
			if (mModuleType == 202 && mApplication.getDbHelper().existsPs433(zone_l)) {
				intent = new Intent(this, GlobalProgsSelection.class);	
			} else {
				intent = new Intent(this, ProgOptionsMenu.class);
			}
			
			intent.putExtra("zones",  zone_l);	// La zona a la que aplicar programación
			intent.putExtra("ModuleType", mModuleType);		// El tipo de elemento que programar
			startActivityForResult(intent, 1);
		}
	}
	
	private void createDialogs() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}
	
	/**
	 * The flags line up by index with mProgrammedZones, because the adapter was built from that
	 * same list.
	 */
	private ArrayList<Zone> getSelectedZones() {
		ArrayList<Zone> z_list = new ArrayList<Zone>();
		boolean[] itemStates = mAdapter.getItemSelection();
		if(itemStates == null) {
			return z_list;
		}
		
		for(int i = 0; i < itemStates.length; i++) {
			if(itemStates[i])
				z_list.add(mProgrammedZones.get(i));
		}
		
		return z_list;
	}
	
	private void getExtras() {
		mModuleType = getIntent().getIntExtra("ModuleType", -1);
		// -1 is the default used when the extra is missing; the activity then finishes, though
		// onCreate carries on past this call.
		if(mModuleType == -1) {
			// Algo ha ido mal. No se ha obtenido un campo obligatorio
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
			return;
		}
	}
	
	/* Obtenemos todas las zonas donde existe un elemento asociado con el tipo suministrado
	 * y les asignamos el estado del programa cuya zona asociada coincide con ellas.
	 * 
	 * !! PARA TDP: las zonas que no son PS433 toman su estado de getEOSProgramStatusOf().
	 * 
	 * !! PARA PROGRAM_LOAD:
	 * si  ModuleType = 200 (Program Load), se usan las tablas ModuleLoad, ZoneLoad y ProgramLoad.
	 * La tabla ProgramLoad se consulta sin filtrar por tipo de programa.
	 */

	private List<Zone> getZonesWithProgrammationState() {
		SQLiteDatabase mDB = mApplication.getDb();
		Cursor c1 = null;
		int i, j;
		
		// Also refreshes mZoneFullList, which the other methods and the sync call read.
		mZoneFullList = getAllZones();			

		if(mZoneFullList == null || mZoneFullList.isEmpty()) {
			mZoneFullList = new ArrayList<Zone>();	// Para evitar nullpointer exception
			// Returns null when no zones exist; setCurrentStatus turns that into an empty list.
			return null;
		}
	
		try {
			// En el caso de TDP, es necesario hacer consultas adicionales para obtener más informacion.
			if (mModuleType == 200) {	// Estamos programando una Program Load (PS LOAD)
				c1 = mDB.query("ProgramLoad", new String[] {"status", "associatedZoneLoad"}, null, null, null, null, "1 ASC");
				// Both lists come from the same cursor, so index j in zon_f and zon_v refers to
				// the same program row.
				List<Integer> zon_f = Constants.getIntegerList(c1, 1, true);		// Obtenemos las zonas que tiene algún programa
				List<Integer> zon_v = Constants.getIntegerList(c1, 0, false);	// Obtenemos los estados de los programas de las zonas
				
				// Ahora examinamos todas las zonas, y buscamos su correspondencia en la BD
				if(zon_f != null) {
					for(i = 0; i < mZoneFullList.size(); i++) {
						int curZoneId = mZoneFullList.get(i).getCode();
						for(j = 0; j < zon_f.size(); j++) {
							// Every program row whose zone matches is applied, so if a zone has
							// several, the last row in cursor order decides its status.
							if(curZoneId == zon_f.get(j))
								mZoneFullList.get(i).setProgramStatus(zon_v.get(j));
						}
					}
				}
			} else {	// All others
				if (mModuleType == 202) {
					hayPS433 = mApplication.getDbHelper().existsPs433(mZoneFullList);
					hayPS868 = mApplication.getDbHelper().existsPs868(mZoneFullList);
					
					//si existe alguna zona de ambos tipos de programadores deshabilitaremos la opcion de seleccionar todas las zonas
					if(hayPS433 && hayPS868){
						// Select all is disabled because one programming run cannot mix PS433 and
						// PS868 zones.
						mChkAllZones.setChecked(false);
						mChkAllZones.setEnabled(false);
					}
					//a continuacion guardaremos el tipo de programador de cada zona en un arrayList para su posterior uso
					mZoneTipoPS.clear();
					for(int h=0;h<mZoneFullList.size();h++){
					
						// mZoneTipoPS is rebuilt on each call and is read only by index through
						// the zone positions.
						mZoneTipoPS.add(mApplication.getDbHelper().tipodePSof(mZoneFullList.get(h)));
						
						mZoneFullList.get(h).setProgramStatus(mApplication.getDbHelper().getEOSProgramStatusOf(mZoneFullList.get(h))); 
					}
				}
				
				c1 = mDB.query("Program", new String[] {"status", "associatedZone"}, "programType = " + mModuleType, null, null, null, "1 ASC");
				
				List<Integer> zon_f = Constants.getIntegerList(c1, 1, true);		// Obtenemos las zonas que tiene algún programa
				List<Integer> zon_v = Constants.getIntegerList(c1, 0, false);	// Obtenemos los estados de los programas de las zonas
				
				if(zon_f != null) {
					for(i = 0; i < mZoneFullList.size(); i++) {
						int curZoneId = mZoneFullList.get(i).getCode();
						
						// On 202, zones whose tipo is not 0 keep the status from
						// getEOSProgramStatusOf and ignore the Program table.
						if(mModuleType == 202 && mZoneTipoPS.get(i) != 0){		// las zonas que no son PS433 usan su propio estado
							{
							mZoneFullList.get(i).setProgramStatus(mApplication.getDbHelper().getEOSProgramStatusOf(mZoneFullList.get(i)));
							}
						} else {
							for(j = 0; j < zon_f.size(); j++) {
								if(curZoneId == zon_f.get(j))
									mZoneFullList.get(i).setProgramStatus(zon_v.get(j));
							}
						}
					}
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(c1 != null && !c1.isClosed()) {
				c1.close();
			}
		}
					
		return mZoneFullList;
	}
	
	/* Obtenemos todas las zonas donde existe un elemento asociado con el tipo suministrado */
	private List<Zone> getAllZones() {
		Cursor mQ = null;
		List<Integer> zon;
		SQLiteDatabase mDB = mApplication.getDb();

		try {
			if (mModuleType == 200) {
				mQ = mDB.query("ModuleLoad", new String[] { "id", "associatedZone" }, "moduleType = " + mModuleType, null,
						null, null, "1 ASC");
				
				zon = Constants.getIntegerList(mQ, 1, true);		// Obtenemos las zonas
				
				if (zon != null) {
					String[] cols = { "name" };
					List<Zone> z = new ArrayList<Zone>();
					int index = 0;
					for (int i : zon) {
						// mQ is closed before it is reassigned for each zone; the last cursor is
						// closed in finally.
						mQ.close();
						mQ = mDB.query("ZoneLoad", cols, "identifier = " + i, null, null, null, null);
						mQ.moveToFirst();
						z.add(new Zone(i, mQ.getString(index)));
					}
					
					return z;
				}
			} else {
				mQ = mDB.query("Module", new String[] { "id", "associatedZone" }, 
						"moduleType = " + mModuleType, null, null, null, "1 ASC");
	
				zon = Constants.getIntegerList(mQ, 1, true);		// Obtenemos las zonas
	
				if (zon != null) {
					String[] cols = { "name" };
					List<Zone> z = new ArrayList<Zone>();
					int index = 0;
					for (int i : zon) {
						mQ.close();
						mQ = mDB.query("Zone", cols, "identifier = " + i, null, null, null, null);
						mQ.moveToFirst();
	
						z.add(new Zone(i, mQ.getString(index)));
						
					}
	
					return z;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (mQ != null && !mQ.isClosed()) {
				mQ.close();
			}
		}

		return null;
	}
	
	private static class ViewHolder {
		TextView tvZoneName;
		TextView tvProgStatus;
		ImageView ivIcon;
		ImageView ivArrow;
		CheckBox cb;
	}

	private class ZoneAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private boolean[] itemSelection;
		List<Zone> fullList;

		public ZoneAdapter(Context context, List<Zone> objects) {
			super();
			fullList = objects;
			this.mInflater = LayoutInflater.from(context);
			// The selection array is fixed to the list size when the adapter is made; a new list
			// needs a new adapter, as setCurrentStatus does.
			itemSelection = new boolean[objects.size()];
		}

		@Override
		public int getCount() {
			return fullList.size();
		}

		@Override
		public Object getItem(int position) {
			return fullList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public int getItemsLength() {
			if(itemSelection == null) {
				return 0;
			}
			return itemSelection.length;
		}
		
		public void set(int pos, boolean check) {
			itemSelection[pos] = check;
		}

		public boolean[] getItemSelection() {
			return itemSelection;
		}
		
		public void clearChecked() {
			if(itemSelection == null) {
				return;
			}
			
			for(int i = 0, size = itemSelection.length; i < size; i++) {
				itemSelection[i] = false;
			}
		}

		public int anyChecked() {
			int countChecked = 0;
			// Reads the outer mAdapter, not this instance, so it is correct only while this
			// adapter is the one in mAdapter.
			boolean[] selectedItems = mAdapter.getItemSelection();
			
			for(int a=0;a<selectedItems.length;a++){
				if(selectedItems[a])
					countChecked++;
			}
			
			return countChecked;
		}
		
		public void setItemSelection(boolean enabled) {
			for(int i = 0; i<mAdapter.getItemsLength(); i++){
				mAdapter.set(i, enabled);
			}
			
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.programs_zones_row, null);
				holder = new ViewHolder();
				holder.tvZoneName = (TextView) convertView.findViewById(R.id.chk_prog_zone);
				holder.tvProgStatus = (TextView) convertView.findViewById(R.id.tv_prog_status);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_prog_row);
				holder.ivArrow = (ImageView) convertView.findViewById(R.id.iv_item_select_arrow);
				holder.cb = (CheckBox) convertView.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			}

			// Single zone mode shows an arrow for direct navigation; the other modes show
			// checkboxes.
			if(mChkOneZone.isChecked()) {
				holder.cb.setVisibility(View.INVISIBLE);
				holder.ivArrow.setVisibility(View.VISIBLE);
			} else {
				holder.ivArrow.setVisibility(View.INVISIBLE);
				holder.cb.setVisibility(View.VISIBLE);
			}
				
			holder.cb.setEnabled(true);
			
			Zone zone = (Zone) getItem(position);
			holder.tvZoneName.setText(((Zone) getItem(position)).getName());
			// For 202 the enabled state also follows the group lock in multipleSelectionType.
			if (mModuleType == 202) {
				holder.cb.setChecked(itemSelection[position]);
				if(mZoneTipoPS.get(position) == 0 && (multipleSelectionType == 1 || multipleSelectionType == 0)) {
					holder.cb.setEnabled(true);
				}
				if(mZoneTipoPS.get(position) == 0 && (multipleSelectionType == 2)) {
					holder.cb.setEnabled(false);
				}
				if(mZoneTipoPS.get(position) != 0 && (multipleSelectionType == 2 || multipleSelectionType == 0)) {
					holder.cb.setEnabled(true);
				}
				if(mZoneTipoPS.get(position) != 0 && (multipleSelectionType == 1)) {
					holder.cb.setEnabled(false);
				}
				
			} else {
				holder.cb.setChecked(itemSelection[position]);
			}
			
			holder.tvProgStatus.setText(getStatus((Zone) getItem(position)));
			int iconType = mModuleType == 202 ? mApplication.getDbHelper().tipodePSof(zone) : 0;
			// Tipos outside 0 to 8 fall back to 0, the PS433 icon.
			iconType = (iconType < 0 || iconType > 8) ? 0 : iconType;
			setIcon(holder.ivIcon, iconType);
			convertView.setTag(holder);
			return convertView;
		}

		private void setIcon(ImageView iv, int desiredIcon) {
			switch(mModuleType) {
			default:
				iv.setImageResource(R.drawable.icn_otros_equipos);
				break;
			case 199:
				iv.setImageResource(R.drawable.icn_climatizacion);
				break;
			case 201:
				iv.setImageResource(R.drawable.icn_luces);
				break;
			case 202:
			//CONTROL DE ICONO DE TDP
				switch(desiredIcon) {
					default:
						iv.setImageResource(R.drawable.icn_persianas);
						break;
					case 0:	// PS433
						iv.setImageResource(R.drawable.icn_persianas_ps);
						break;
					case 1:	// EOSx
						iv.setImageResource(R.drawable.icn_persianas_eosx);
						break;
					case 2:	// EOS
						iv.setImageResource(R.drawable.icn_persianas_eos);
						break;
					case 5:	// Gerwin
						iv.setImageResource(R.drawable.icn_persianas_gerwin);
						break;
					case 6:	// Doha
						iv.setImageResource(R.drawable.icn_persianas_doha);
						break;
				}
				break;
			}
		}
		
		private String getStatus(Zone zone) {
			String str;
			// Any status other than ACTIVE or INACTIVE is shown as not programmed.
			switch(zone.getProgramStatus())  {
			case ACTIVE:
				str = getString(R.string.prog_active);
				break;
			case INACTIVE:
				str = getString(R.string.prog_inactive);
				break;
			default:
				str = getString(R.string.not_progrmmed);
				break;
			}
			
			return str;
		}
	}
	
    private void setButtonsActions() {
    	// Botón para seleccionar la programación SOLO de una zona
	    mChkOneZone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(LOG_TAG, "'Una zona' pulsado");
				if(!mChkOneZone.isChecked()) {
					mChkOneZone.toggle();
					// Desactivar comprobación múltiple si está activa
		    		mBproceed.setVisibility(View.GONE);
		    		prevStateOneZoneButton = true;
		    		mChkMultipleZones.setChecked(false);
		    		mChkAllZones.setChecked(false);
		    		multipleSelectionType = 0;
		    		mAdapter.setItemSelection(false);
		    		mAdapter.notifyDataSetChanged();
				}
			}
		});
	    
	    // Botón para seleccionar la programación de VARIAS zonas
	    mChkMultipleZones.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(LOG_TAG, "'Varias zonas' pulsado");
				if(!mChkMultipleZones.isChecked()) {
					mChkMultipleZones.toggle();
		    		mBproceed.setVisibility(View.VISIBLE);
		    		mChkOneZone.setChecked(false);
		    		mChkAllZones.setChecked(false);
		    		prevStateOneZoneButton = false;
		    		mAdapter.notifyDataSetChanged();
				}
			}
		});
	    
	    // Botón para seleccionar la programación de TODAS las zonas
	    mChkAllZones.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(LOG_TAG, "'Todas las zonas' pulsado");
				// If the mode before was single zone, this button sends every zone straight to
				// programming; otherwise it only checks all rows for the proceed button.
				if(prevStateOneZoneButton) {
					Intent intent;
					
					if (mModuleType == 202 && mApplication.getDbHelper().existsPs433(mProgrammedZones)) {
						// Comprobar si las zonas a programar tienen PS433. Si es asi, entonces se debe seleccionar el tipo de global programs a usar
						intent = new Intent(ProgramsMain.this, GlobalProgsSelection.class);	
					} else {
						intent = new Intent(ProgramsMain.this, ProgOptionsMenu.class);
					}

					// Passes the list itself, so it must be a Serializable implementation such as
					// the ArrayList built in setCurrentStatus.
					intent.putExtra("zones", (Serializable) mProgrammedZones);	// La zona a la que aplicar programación
					intent.putExtra("ModuleType", mModuleType);		// El tipo de elemento que programar
					startActivityForResult(intent, 1);
				}
				else {
					mChkAllZones.setChecked(true);
					mAdapter.setItemSelection(true);
					}
			}
		});

	    // Botón para confirmar la selección de zonas. Si no hay ninguna zona seleccionada, el botón no
	    // tendrá ningun efecto
	    mBproceed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(LOG_TAG, "'Proceder' pulsado");
				Intent intent;
				
				List<Zone> listOfZones = getSelectedZones();
				
				// With nothing selected the tap is ignored.
				if(listOfZones == null || listOfZones.isEmpty()) {
					return;
				}
				
				if (mModuleType == 202) {
					if (mApplication.getDbHelper().existsPs433(listOfZones)) {
						// Comprobar si las zonas a programar tienen PS433. Si es asi, entonces se debe seleccionar el tipo de global programs a usar
						intent = new Intent(ProgramsMain.this, GlobalProgsSelection.class);	
					} else {
						intent = new Intent(ProgramsMain.this, ProgOptionsMenu.class);			
					}
				} else {
					intent = new Intent(ProgramsMain.this, ProgOptionsMenu.class);					
				}
						
				intent.putExtra("zones", (Serializable) listOfZones);	// La zona a la que aplicar programación
				intent.putExtra("ModuleType", mModuleType);		// El tipo de elemento que programar
				startActivityForResult(intent, 1);
			}
		});
    }
    
	private void initialState() {
    	// El escenario inicial es seleccionar SOLO una zona
    	mChkOneZone.setChecked(true);
		prevStateOneZoneButton = true;
    	mChkMultipleZones.setChecked(false);
    	mChkAllZones.setChecked(false);
    	mBproceed.setVisibility(View.GONE);
	}
	 
    private void setCurrentStatus() {
    	Log.i(LOG_TAG, "setCurrentStatus()");
    	
    	// Obtener un listado de zonas con su estado correspondiente (si es soportado)
    	mProgrammedZones = getZonesWithProgrammationState();
    	if(mProgrammedZones == null) {
    		mProgrammedZones = new ArrayList<Zone>();
    	}
    	
    	// Every refresh resets the mode to single zone, so a sync update drops any choice the user
    	// has in progress.
    	initialState();
    	
		// Por defecto está seleccionada la primera opción (una sola zona)
		mAdapter = new ZoneAdapter(this, mProgrammedZones);
		setListAdapter(mAdapter);
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
    }
    
	/**
	 * Holds the activity through a WeakReference so that messages still queued do not keep a
	 * finished activity alive; messages that arrive after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ProgramsMain> mActivity; 
		
		IncomingHandler (ProgramsMain a) {
			mActivity = new WeakReference<ProgramsMain>(a);
		}
		@Override
		public void handleMessage (Message msg) {
			
			ProgramsMain h = mActivity.get();
			
			if (h!=null) {
				h.handleMessage(msg);
			}
		}
	}
	
	private void handleMessage (Message msg) {
		switch (msg.what) {
		case 0:
			// Message 0 shows the builder with whatever title and message it was last given.
			mAlertBox.show();
			break;
		case 2:
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn) ;
			mAlertBox.show();
			break;
		case 48:
		case 49:
		case 51:
			setCurrentStatus();
			break;
		default:
			break;
		}
	}
}
