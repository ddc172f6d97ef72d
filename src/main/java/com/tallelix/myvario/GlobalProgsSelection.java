/*
 * Lets the user choose which of 32 global program slots apply to a set of zones passed in the
 * Intent, edit the slots themselves, and write both back to a device over the application's
 * connection. On creation a background task sends OPS45/, parses the 32 slots from the
 * comma-separated reply, and keeps in listOfTramos those with any day bit set; TramosAdapter
 * renders that list and derives each slot's check state from every zone's stored program bytes. In
 * check mode a row tap toggles that slot's check. In edit mode the list slides up, a trailing
 * slot-33 placeholder row offers a new slot, and a row tap opens the edition layer, whose edited_*
 * fields are copied back into the list when done is pressed. Saving sends every slot, then each
 * zone's four program bytes, then a sync-id request; both background tasks report back by message
 * code through IncomingHandler.
 */
package com.tallelix.myvario;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tallelix.myvario.utils.dbentities.Zone;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * onCreate runs getExtras before any view set-up so mZoneList is filled. onResume then builds the
 * adapter that the load task refreshes when it finishes.
 */
public class GlobalProgsSelection extends ListActivity {
	private static final String LOG_TAG = "GlobalProgsSelection";

	/**
	 * Supplies the device connection and the database helper used by both background tasks and by
	 * the adapter.
	 */
	private NexhoApplication mApplication = null;
	/**
	 * Receives result codes 0, 2, 22 and 29 from the background tasks and runs them through
	 * handleMessage on the main thread.
	 */
	private IncomingHandler mInHandler;
    /**
     * Shared builder: the background tasks set its title and message before returning code 0 or 2,
     * and handleMessage only calls show for code 0, so the text is already in place when the
     * dialog appears.
     */
    private AlertDialog.Builder mAlertBox;

	private TramosAdapter mAdapter;
	/**
	 * Rows shown by the adapter, kept ordered by numTramo. Numbers below 32 are real slots; in
	 * edit mode a trailing item numbered 33 stands for the add-new row.
	 */
	private List<GPitem> listOfTramos = new ArrayList<GPitem>();
	/**
	 * Copy of the slots as last loaded from the device, refilled together with listOfTramos in the
	 * load task.
	 */
	private List<GPitem> listOfOriginalTramos = new ArrayList<GPitem>();

	private LinearLayout mScreen_BaseLayer;
	private RelativeLayout mScreen_EditionLayer;
	private RelativeLayout mTabla_tramos;
	private LinearLayout mListTitleLayer;
	
	private TextView mTextSelectedZone_1;
	private TextView mTextSelectedZone_2;
	private TextView mTextSelectedZone_3;
	private TextView mTextSelectedZone_4;
	private TextView mTextSelectedZone_5;
	private Button mEditProgs;
	private TextView mlistgpTitle;
	private Button mDoneGPedition;
	private Button mCancelGPedition;
	private Button mSaveTramo;
	
	private Button mchk_Lun;
	private Button mchk_Mar;
	private Button mchk_Mie;
	private Button mchk_Jue;
	private Button mchk_Vie;
	private Button mchk_Sab;
	private Button mchk_Dom;
	private TextView mgpTime;
	private TextView mgpOrden;
    private TextView mgpFrameNumber;
	private ImageButton mgpDelete;
	private ImageButton mgpReload;
	private ImageView mOrdenImage;
	
	/**
	 * Zones whose stored program bytes the adapter merges into check states and the save task
	 * rewrites.
	 */
	private List<Zone> mZoneList;
	private int mModuleType;
	
	/**
	 * True while the list is in slot-edit mode. mostrarSoloTramos_call sets it; row clicks, the
	 * edit button and setGPCheck read it.
	 */
	boolean editandoProgs;
	
	private RelativeLayout mScreen_ListLayer;
	
	/**
	 * First visible row and its top pixel offset, saved in onPause and restored in onResume so the
	 * rebuilt adapter keeps the scroll position.
	 */
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;

	
	/**
	 * Scratch values of the slot open in the edition layer; they reach listOfTramos only when done
	 * is pressed. edited_orden is 1 or 0, edited_days uses bits 0x01 to 0x40 (one per day button),
	 * and edited_tramo 33 means no slot chosen yet.
	 */
	int edited_orden = 1;
    int edited_days = 0;
    int edited_tramo = 33;
    int edited_hour = 0;
    int edited_min = 0;

    private DisplayMetrics displaymetrics;
    /**
     * Layout numbers measured once by mostrarSoloTramos_call: the Y the list layer rests at
     * outside edit mode, and the list heights for both modes.
     */
    private int posy_no_mostrar = 0;
    private int height_no_mostrar;
    private int height_mostrar;
    private int button_height;
    private int mListTitleLayer_height;
    /**
     * Cleared after the first measurement, so later mode switches reuse the cached numbers.
     */
    private boolean firsttime = true;
    /**
     * Reused buffers for getLocationOnScreen, holding x at index 0 and y at index 1.
     */
    private int[] button_location = new int[2];
    private int[] base_location = new int[2];

	private GoogleApiClient client;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.globalprogs_selectionlist);

		mApplication = (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler(this);
	    mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);

		// Must run before loadTextZoneNames, which reads mZoneList.
		getExtras();

		mScreen_BaseLayer = (LinearLayout) findViewById(R.id.ll_baselayer);
		mScreen_ListLayer = (RelativeLayout) findViewById(R.id.rl_layer);
		mScreen_EditionLayer = (RelativeLayout) findViewById(R.id.rl_tramoedition);
		mTabla_tramos = (RelativeLayout) findViewById(R.id.rl_tramoslist);
		mListTitleLayer = (LinearLayout) findViewById(R.id.ll_listtitle);
		
		mTextSelectedZone_1 = (TextView) findViewById(R.id.tv_room_1);
		mTextSelectedZone_2 = (TextView) findViewById(R.id.tv_room_2);
		mTextSelectedZone_3 = (TextView) findViewById(R.id.tv_room_3);
		mTextSelectedZone_4 = (TextView) findViewById(R.id.tv_room_4);
		mTextSelectedZone_5 = (TextView) findViewById(R.id.tv_room_5);
		mEditProgs = (Button) findViewById(R.id.btn_editprogs);
		mlistgpTitle = (TextView) findViewById(R.id.title_listbar);

        displaymetrics = new DisplayMetrics();
		
		mDoneGPedition = (Button) findViewById(R.id.btn_doneeditgp);
		mCancelGPedition = (Button) findViewById(R.id.btn_canceleditgp);
		mchk_Lun = (Button) findViewById(R.id.btn_day_lun);
		mchk_Mar = (Button) findViewById(R.id.btn_day_mar);
		mchk_Mie = (Button) findViewById(R.id.btn_day_mie);
		mchk_Jue = (Button) findViewById(R.id.btn_day_jue);
		mchk_Vie = (Button) findViewById(R.id.btn_day_vie);
		mchk_Sab = (Button) findViewById(R.id.btn_day_sab);
		mchk_Dom = (Button) findViewById(R.id.btn_day_dom);
		mOrdenImage = (ImageView) findViewById(R.id.iv_ordenimage);
		mgpTime = (TextView) findViewById(R.id.text_gptime);
		mgpOrden = (TextView) findViewById(R.id.text_gporden);
        mgpFrameNumber = (TextView) findViewById(R.id.text_gpframenumber);
		mgpDelete = (ImageButton) findViewById(R.id.btn_deleteeditgp);
		mgpReload = (ImageButton) findViewById(R.id.btn_reloadeditgp);
		mSaveTramo = (Button) findViewById(R.id.btn_savetramo);



		// Llamada asíncrona a SPiTE para coger los tramos
		// POPUP de carga
	    new GetGlobalProgsAsyncTask().execute("OPS45/");

		// Listeners are attached while the load runs in the background; the list stays empty until
		// the task's onPostExecute copies the loaded slots in.
		setButtonsActions();
		loadTextZoneNames();

	}

	@Override
	protected void onRestart() {
		// Rebuilds the check states from each zone's stored program bytes when the user returns to
		// this screen, which drops any toggles that were not saved.
		if (mAdapter != null) {
			mAdapter.loadChecks();
			mAdapter.notifyDataSetChanged();
		}
		super.onRestart();
	}	

	@Override
	protected void onResume() {
	    // Puts the screen back in check mode: the placeholder row is dropped, a fresh adapter over
	    // the same list is set, checks are reloaded from the database, and both overlay layers
	    // return to their check-mode positions.
	    removeDummyGP();
	    updateListView();
	    
		mAdapter.loadChecks();
		mAdapter.notifyDataSetChanged();
		
		mostrarSoloTramos(false);
		mostrarGPedition(false);
		
		// Restores the position saved in onPause; on the first resume both values are still 0.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		
		super.onResume();
				
				// CONTROL CICLO DE VIDA
				if ( MyLifecycleHandler.isApplicationInBackground()) {
				    MyLifecycleHandler.setApplicationIsInForeground();
				    Log.i(LOG_TAG, "#################################################");
					Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
					Log.i(LOG_TAG, "#################################################" + "\n\n");
				    // When the app returns from the background, the whole task is restarted from
				    // MainActivity instead of resuming this screen.
				    Intent i = new Intent( getApplicationContext(), MainActivity.class );
				    startActivity(Intent.makeRestartActivityTask(i.getComponent()));
				}
	}

	@Override
	protected void onPause() {
	    // The first visible row's top can be negative when the row is partly scrolled off; keeping
	    // it lets setSelectionFromTop restore the exact pixel position.
	    mCurrentPosition = getListView().getFirstVisiblePosition();
	    View v = getListView().getChildAt(0);
	    mTopOffset = (v == null) ? 0 : v.getTop();
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// In check mode a tap toggles the slot's selection. In edit mode it opens the edition
		// layer filled from the tapped row; the placeholder row instead picks a free slot number.
		if(!editandoProgs)
			mAdapter.toggle(position);
		else {
			mostrarGPedition(true);
			cargaValoresEdit(position);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}



    private void setButtonsActions() {
		// An empty listener makes the edition layer clickable, so taps on it are consumed there
		// instead of reaching the list underneath.
		mScreen_EditionLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		mEditProgs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Editar Programas' pulsado");
                // Flips the mode. Once the layout numbers are cached the switch runs
                // synchronously, so editandoProgs below already holds the new mode.
                mostrarSoloTramos(!editandoProgs);
                if(editandoProgs) {
                	removeDummyGP();
                	// The placeholder row is added only while fewer than 32 slots exist, since
                	// otherwise every slot number is already taken.
                	if(listOfTramos.size() < 32) {
                		GPitem aux = new GPitem(33 ,0 ,0 ,0 ,0);
                		listOfTramos.add(aux);
                	}
                } else
                	removeDummyGP();

                mAdapter.notifyDataSetChanged();
			}
		});
		
		mDoneGPedition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Edición de tramo finalizada' pulsado");
                // Copies the edited_* values into the list before the layer is hidden and the rows
                // are redrawn.
                actualizaTramoEditado();
                mostrarGPedition(false);
                mAdapter.notifyDataSetChanged();
			}
		});
		mCancelGPedition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Edición de tramo CANCELADA' pulsado");
                // Cancel only hides the layer. The edited_* values are overwritten the next time a
                // row is opened, so the list is untouched.
                mostrarGPedition(false);
                mAdapter.notifyDataSetChanged();
			}
		});
		

		// This listener is replaced by the time-picker listener set further down, because a view
		// holds a single click listener.
		mgpTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Hora de inicio' pulsado");
			}
		});

		mgpOrden.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "Cambiar orden pulsado");
		        // Alternates between 1 and 0, then refreshes the arrow image to match.
		        if (edited_orden == 1)
		        	edited_orden = 0;
		        else 
		        	edited_orden = 1;
		        
		        ed_updateOrden();
			}
		});	


		mchk_Lun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Each day button toggles its own bit in edited_days, from 0x01 for mchk_Lun up to
		        // 0x40 for mchk_Dom. Clearing ANDs with a mask that has only that bit off; for
		        // example 0x05 & 0xFE gives 0x04.
		        if ((edited_days & 0x01) > 0) {
		        	edited_days = edited_days & 0xFE; //apagamos este día
		        	mchk_Lun.setBackgroundResource(R.drawable.icn_dotunchecked);
		        }
		        else { 
		        	edited_days |= 0x01; //encendemos este día

		        	mchk_Lun.setBackgroundResource(R.drawable.icn_dotchecked);		        		
		        }
			}
		});	
		mchk_Mar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        if ((edited_days & 0x02) > 0) {
		        	edited_days = edited_days & 0xFD; //apagamos este día
		        	mchk_Mar.setBackgroundResource(R.drawable.icn_dotunchecked);
		        }
		        else { 
		        	edited_days |= 0x02; //encendemos este día

		        	mchk_Mar.setBackgroundResource(R.drawable.icn_dotchecked);		        		
		        }
			}
		});
		mchk_Mie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        if ((edited_days & 0x04) > 0) {
		        	edited_days = edited_days & 0xFB; //apagamos este día
		        	mchk_Mie.setBackgroundResource(R.drawable.icn_dotunchecked);
		        }
		        else { 
		        	edited_days |= 0x04; //encendemos este día

		        	mchk_Mie.setBackgroundResource(R.drawable.icn_dotchecked);		        		
		        }
			}
		});
		mchk_Jue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        if ((edited_days & 0x08) > 0) {
		        	edited_days = edited_days & 0xF7; //apagamos este día
		        	mchk_Jue.setBackgroundResource(R.drawable.icn_dotunchecked);
		        }
		        else { 
		        	edited_days |= 0x08; //encendemos este día

		        	mchk_Jue.setBackgroundResource(R.drawable.icn_dotchecked);		        		
		        }
			}
		});
		mchk_Vie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        if ((edited_days & 0x10) > 0) {
		        	edited_days = edited_days & 0xEF; //apagamos este día
		        	mchk_Vie.setBackgroundResource(R.drawable.icn_dotunchecked);
		        }
		        else { 
		        	edited_days |= 0x10; //encendemos este día

		        	mchk_Vie.setBackgroundResource(R.drawable.icn_dotchecked);		        		
		        }
			}
		});
		mchk_Sab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        if ((edited_days & 0x20) > 0) {
		        	edited_days = edited_days & 0xDF; //apagamos este día
		        	mchk_Sab.setBackgroundResource(R.drawable.icn_dotunchecked);
		        }
		        else { 
		        	edited_days |= 0x20; //encendemos este día

		        	mchk_Sab.setBackgroundResource(R.drawable.icn_dotchecked);		        		
		        }
			}
		});
		mchk_Dom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        if ((edited_days & 0x40) > 0) {
		        	edited_days = edited_days & 0xBF; //apagamos este día
		        	mchk_Dom.setBackgroundResource(R.drawable.icn_dotunchecked);
		        }
		        else { 
		        	edited_days |= 0x40; //encendemos este día

		        	mchk_Dom.setBackgroundResource(R.drawable.icn_dotchecked);		        		
		        }
			}
		});

		mgpTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // The picker opens at the current edited time in 24-hour mode. The chosen time is
	            // written to both the edited fields and the label, so 7 and 5 show as 07:05.
	            Calendar.getInstance();
				int hour = edited_hour;
				int minute = edited_min;

				// Launch Time Picker Dialog
				TimePickerDialog tpd = new TimePickerDialog(GlobalProgsSelection.this,
	                    new TimePickerDialog.OnTimeSetListener() {
	                        @Override
	                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	                            // Display Selected start time in TextView
	                        	edited_hour = hourOfDay;
	                        	edited_min = minute;
	                            mgpTime.setText(String.format("%02d:%02d", 
	                        		    edited_hour, edited_min));
	                        }
	                    }, hour, minute, true);
				tpd.setTitle(R.string.start_time);
	            tpd.show();
			}
		});

		mgpDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// BORRADO del tramo: se ponen a cero sus valores
                edited_days = 0;//dummy
                edited_hour = 0;//dummy
                edited_min = 0;//dummy
                edited_orden = 1;//dummy
                updateEditionLayer();
			}
		});

		mgpReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RECARGAR los valores guardados del tramo
				for(int i = 0; i < listOfTramos.size(); i++) {
					if (listOfTramos.get(i).numTramo == edited_tramo) {
		                edited_days = listOfTramos.get(i).selectedDays;
		                edited_hour = listOfTramos.get(i).hour;
		                edited_min = listOfTramos.get(i).min;
		                edited_orden = listOfTramos.get(i).orden;
						break;
					}
				}
                updateEditionLayer();
			}
		});

		mSaveTramo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Obtenemos los valores del adapter a mandar a SPiTE
                new SetProgramsAsync().execute();
			}
		});
    }

    private void mostrarSoloTramos(boolean mostrar) {

        // On the first call the views may not be laid out yet, so it polls every 50 ms until the
        // save button has a non-zero screen Y, and only then measures and switches.
        if(firsttime) {
            //Handler para asegurarse de tener bien las posiciones de las vistas
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSaveTramo.getLocationOnScreen(button_location);
                    if (button_location[1] == 0) {
                        Log.e("KDEV", "La vista todavía no está bien colocada, esperamos");
                        handler.postDelayed(this, 50);
                    } else
                        mostrarSoloTramos_call(mostrar);
                }
            }, 50);
        }
        else
            mostrarSoloTramos_call(mostrar);
    }

    /**
     * Switches between check mode and edit mode by moving and resizing the list layer. In edit
     * mode the layer goes to Y 0 and fills the screen below the base layer. In check mode it
     * slides to posy_no_mostrar, just under the save button, and is shrunk only after the
     * animation ends.
     */
    private void mostrarSoloTramos_call(boolean mostrar) {

        mSaveTramo.getLocationOnScreen(button_location);

        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int heightDrawable = displaymetrics.heightPixels;
        if (firsttime) {
            firsttime = false;
            setMargins(mScreen_ListLayer, 0, 0, 0, 0);
            mScreen_BaseLayer.getLocationOnScreen(base_location);
            // Worked example: screen height 1920, base layer at Y 72, and save button at Y 900
            // with height 120 give posy_no_mostrar 828 + 128 = 956, height_mostrar 1848 and
            // height_no_mostrar 892.
            posy_no_mostrar = button_location[1] - base_location[1];  //altura menos donde está el base layer
            button_height = mSaveTramo.getHeight();
            posy_no_mostrar += button_height + 8;
            mListTitleLayer_height = mListTitleLayer.getHeight();
            height_mostrar = heightDrawable - base_location[1];
            height_no_mostrar = heightDrawable - base_location[1] - posy_no_mostrar;
        }

        if(mostrar) {

            mScreen_BaseLayer.setEnabled(false);
            mScreen_ListLayer.setEnabled(true);
            mScreen_EditionLayer.setEnabled(false);

            editandoProgs = true;
            mEditProgs.setBackgroundResource(R.drawable.icn_validategp);
            mlistgpTitle.setText(R.string.edit_program_frames);

            ViewGroup.LayoutParams params = mScreen_ListLayer.getLayoutParams();
            params.height = height_mostrar;
            mScreen_ListLayer.setLayoutParams(params);
            ViewGroup.LayoutParams paramstramos = mTabla_tramos.getLayoutParams();
            // The slot table takes the layer height minus the title bar above it.
            paramstramos.height = height_mostrar - mListTitleLayer_height;
            mTabla_tramos.setLayoutParams(paramstramos);

            // Animating Y to 0 moves the layer to the top of its parent, over the zone names and
            // the save button.
            ObjectAnimator animation = ObjectAnimator.ofFloat(mScreen_ListLayer, "Y", 0);
            animation.setDuration(250);
            animation.start();

        } else {
            mScreen_BaseLayer.setEnabled(true);
            mScreen_ListLayer.setEnabled(true);
            mScreen_EditionLayer.setEnabled(false);

            editandoProgs = false;
            mEditProgs.setBackgroundResource(R.drawable.icn_gearsgp);
            mlistgpTitle.setText(R.string.check_program_frames);

            ObjectAnimator animation = ObjectAnimator.ofFloat(mScreen_ListLayer, "Y", (float) posy_no_mostrar);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewGroup.LayoutParams params = mScreen_ListLayer.getLayoutParams();
                    params.height = height_no_mostrar;
                    mScreen_ListLayer.setLayoutParams(params);
                    ViewGroup.LayoutParams paramstramos = mTabla_tramos.getLayoutParams();
                    paramstramos.height = height_no_mostrar - mListTitleLayer_height;
                    mTabla_tramos.setLayoutParams(paramstramos);
                }
            });
            animation.setDuration(250);
            animation.start();
        }

    }

	private void cargaValoresEdit (int absoluteindex) {		
		boolean ocupado;
		
		edited_tramo = listOfTramos.get(absoluteindex).numTramo;
		// Numbers below 32 are real slots and load their stored values. The placeholder 33 instead
		// gets the lowest slot number not yet in the list, with empty values.
		if (edited_tramo < 32) {
	        edited_days = listOfTramos.get(absoluteindex).selectedDays;
	        edited_hour = listOfTramos.get(absoluteindex).hour;
	        edited_min = listOfTramos.get(absoluteindex).min;
	        edited_orden = listOfTramos.get(absoluteindex).orden;
		}
		else {
			//No hay tramo. hay que coger primer slot libre
			for(int i = 0; i < 32; i++) {
				ocupado = false;
				// The inner loop stops before the last item, which is the placeholder in edit
				// mode. For example, slots 0, 1 and 3 plus the placeholder give edited_tramo 2.
				for (int j = 0; j < (listOfTramos.size() - 1); j++) {
					if (listOfTramos.get(j).numTramo == i) {
						ocupado = true;
						break;
					}
				}
				//Entonce puede ser un slot libre
				if (ocupado == false) {
					edited_tramo = i;
	                break;
				}
			}
            edited_days = 0;//dummy
            edited_hour = 0;//dummy
            edited_min = 0;//dummy
            edited_orden = 1;//dummy
		}
        
        updateEditionLayer();
	}

	private void updateEditionLayer () {
        // The label shows the slot number 1-based, so edited_tramo 0 reads as 1 in the frame_num
        // format.
        mgpFrameNumber.setText(String.format(getResources().getString(R.string.frame_num), edited_tramo+1));

        //Actualizar los valores
		mgpTime.setText(String.format("%02d:%02d", edited_hour, edited_min));
		ed_updateDaysCheck();
		ed_updateOrden();
	}

	/**
	 * Finds the slot by number and overwrites its values; a slot number not yet in the list is
	 * inserted in numeric order instead.
	 */
	private void actualizaTramoEditado() {
		// Se busca el tramo que cambia para setear el adapter
		boolean tramonuevo = true;
		for(int i = 0; i < listOfTramos.size(); i++) {
			if (listOfTramos.get(i).numTramo == edited_tramo) {
				listOfTramos.get(i).selectedDays = edited_days;
				listOfTramos.get(i).hour = edited_hour;
				listOfTramos.get(i).min = edited_min;
				listOfTramos.get(i).orden = edited_orden;
				tramonuevo = false;
				break;
			}
		}
		
		if (tramonuevo == true) {
            removeDummyGP();
            // Creamos un nuevo GPitem e insertamos por number en el Adapter
            // (ojo, hay que haber eliminado el tramo 'dummy 33')
            GPitem aux = new GPitem(edited_tramo ,edited_days ,edited_hour ,edited_min ,edited_orden);
            boolean insertado = false;// Cuando se inserte entonces es menor que el siguiente
            for(int i = 0; i < listOfTramos.size(); i++) {
                if (listOfTramos.get(i).numTramo > edited_tramo) {
                    listOfTramos.add(i, aux); //insertamos antes de este que es mayor
                    insertado = true;
                    break;
                }
            }
            // No larger slot number exists, so the new slot goes at the end.
            if (insertado == false)
                listOfTramos.add(aux);

            //Añade dummy a los addNew
            if(listOfTramos.size() < 32) {
                GPitem aux_add = new GPitem(33 ,0 ,0 ,0 ,0);
                listOfTramos.add(aux_add);
            }
		}
	}

	private void ed_updateOrden() {
        // 1 shows the up arrow; any other value shows the down arrow.
        if (edited_orden == 1)
        	mOrdenImage.setImageResource( R.drawable.icn_eurtgoup);
        else 
        	mOrdenImage.setImageResource( R.drawable.icn_eurtgodown);		        
	}

	/**
	 * Redraws all seven day buttons from edited_days, using the same bit order as the day
	 * listeners.
	 */
	private void ed_updateDaysCheck() {
        if ((edited_days & 0x01) > 0)
        	mchk_Lun.setBackgroundResource(R.drawable.icn_dotchecked);
        else 
        	mchk_Lun.setBackgroundResource(R.drawable.icn_dotunchecked);		        
        if ((edited_days & 0x02) > 0)
        	mchk_Mar.setBackgroundResource(R.drawable.icn_dotchecked);
        else 
        	mchk_Mar.setBackgroundResource(R.drawable.icn_dotunchecked);		        
        if ((edited_days & 0x04) > 0)
        	mchk_Mie.setBackgroundResource(R.drawable.icn_dotchecked);
        else 
        	mchk_Mie.setBackgroundResource(R.drawable.icn_dotunchecked);		        
        if ((edited_days & 0x08) > 0)
        	mchk_Jue.setBackgroundResource(R.drawable.icn_dotchecked);
        else 
        	mchk_Jue.setBackgroundResource(R.drawable.icn_dotunchecked);		        
        if ((edited_days & 0x10) > 0)
        	mchk_Vie.setBackgroundResource(R.drawable.icn_dotchecked);
        else 
        	mchk_Vie.setBackgroundResource(R.drawable.icn_dotunchecked);		        
        if ((edited_days & 0x20) > 0) 
        	mchk_Sab.setBackgroundResource(R.drawable.icn_dotchecked);
        else 
        	mchk_Sab.setBackgroundResource(R.drawable.icn_dotunchecked);		        
        if ((edited_days & 0x40) > 0) 
        	mchk_Dom.setBackgroundResource(R.drawable.icn_dotchecked);
        else 
        	mchk_Dom.setBackgroundResource(R.drawable.icn_dotunchecked);		        		        
	}
	
	/**
	 * Shows the edition layer by clearing its margins, and hides it by giving it a left margin
	 * equal to the screen width, which pushes it off screen to the right. The base layer stays
	 * disabled in both cases.
	 */
	private void mostrarGPedition(boolean mostrar) {
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int max_width = displaymetrics.widthPixels;

		if(mostrar) {
				mScreen_BaseLayer.setEnabled(false);
                mScreen_ListLayer.setEnabled(false);
				mScreen_EditionLayer.setEnabled(true);

                setMargins(mScreen_EditionLayer, 0, 0, 0, 0);
		}
		else { 
				mScreen_BaseLayer.setEnabled(false);
                mScreen_ListLayer.setEnabled(true);
				mScreen_EditionLayer.setEnabled(false);

                // Se desplaza la capa de edición fuera de pantalla
                setMargins(mScreen_EditionLayer, max_width, 0, 0, 0);
		}
	}  
	
	private void setMargins (View v, int l, int t, int r, int b) {
	    // Acts only when the view's layout params support margins; otherwise nothing changes.
	    if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
	        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
	        p.setMargins(l, t, r, b);
	        v.requestLayout();
	    }
	}

	protected void getExtras() {
		Intent intent = getIntent();

		// -1 marks a missing ModuleType extra.
		mModuleType = intent.getIntExtra("ModuleType", -1);
		mZoneList = (List<Zone>) intent.getSerializableExtra("zones");

		if (mModuleType == -1 || mZoneList == null) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
		}
	}
	
	protected void loadTextZoneNames() {
		// Load text in text fields
		int size = mZoneList.size();
		if (size > 0) mTextSelectedZone_1.setText("- " + mZoneList.get(0).getName());
		else mTextSelectedZone_1.setText("");
		if (size > 1) mTextSelectedZone_2.setText("- " + mZoneList.get(1).getName());
		else mTextSelectedZone_2.setText("");
		if (size > 2) mTextSelectedZone_3.setText("- " + mZoneList.get(2).getName());
		else mTextSelectedZone_3.setText("");
		if (size > 3) mTextSelectedZone_4.setText("- " + mZoneList.get(3).getName());
		else mTextSelectedZone_4.setText("");
		if (size > 5) mTextSelectedZone_5.setText(". . .");
		else if (size > 4) mTextSelectedZone_5.setText("- " + mZoneList.get(4).getName());
		else mTextSelectedZone_5.setText("");
	}

	private void handleMessage(Message msg) {
			// Codes come from the async tasks' onPostExecute: 0 is a command error with its text
			// already set, 2 a connection error, 22 a finished save, and 29 a finished load.
			switch (msg.what) {
			case 0:
				// Error de comando (título y mensaje ya preparados)
		        mAlertBox.show();
				break;
			case 2:
				// Error de conexión local
		        mAlertBox.setTitle(R.string.impossible_conn);
		        mAlertBox.setMessage(R.string.check_conn);
		        mAlertBox.show();
				break;
			case 22:
				// Cerramos la activity, y con ella nos volvemos a Zona
				finishFromChild(GlobalProgsSelection.this);
				break;
			case 29:
				// Hay que refrescar el adapter
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity in memory;
	 * messages that arrive after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<GlobalProgsSelection> mActivity;

		IncomingHandler(GlobalProgsSelection activity) {
			mActivity = new WeakReference<GlobalProgsSelection>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GlobalProgsSelection activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
	
	private void updateListView() {
		Log.d(LOG_TAG, "updateListView()");
		// A new adapter over the same listOfTramos starts with all-false check arrays; onResume
		// reloads them right after.
		mAdapter = new TramosAdapter(GlobalProgsSelection.this, listOfTramos);
		setListAdapter(mAdapter);
    }

	// AsyncTask

	private class GetGlobalProgsAsyncTask extends AsyncTask<String, Void, Integer> {
	    private ProgressDialog dialog = new ProgressDialog(GlobalProgsSelection.this, R.style.MyDialogTheme);
	    /**
	     * Filled on the background thread and copied into the shared lists only in onPostExecute,
	     * on the main thread.
	     */
	    private List<GPitem> loadedTramos = new ArrayList<GPitem>();

	    @Override
	    protected void onPreExecute() {
	        dialog.setMessage(getString(R.string.checking_sync));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();
	        super.onPreExecute();
	    }

		@Override
		protected Integer doInBackground(String... params) {
			String cmd = null;

			cmd = params[0];

			// A null reply means no answer was obtained and yields code 2.
			String respuestaCompleta = mApplication.getConnection().sendDataAndRcvResp(cmd, 3, 5000);
			
			// Gestión de la respuesta
			if (respuestaCompleta == null) {
		        mAlertBox.setTitle(R.string.impossible_conn);
		        mAlertBox.setMessage(R.string.check_conn);
				return 2;
			}
			// Obtenemos, limpio, el array de char de la respuesta
			String[] respuestaTroceada = respuestaCompleta.split(",");
			
			// Expected reply layout: field 0 holds OPOK and field 1 OPS45, followed by three
			// fields per slot: days, hour, and a byte with the order flag in bit 0x80 and the
			// minute in the low six bits.
			if (respuestaTroceada[0].indexOf("OPOK") >= 0) {
				if (respuestaTroceada[1].indexOf("OPS45") >= 0) {
					try {
						int j = 0;
						for (int i = 0; i < 32; i++) {
							// Metemos en un objeto para el adapter el tramo 
							int m = (Integer.parseInt(respuestaTroceada[4+3*i]) & 0x80) > 0 ? 1 : 0;
							GPitem aux = new GPitem(i ,Integer.parseInt(respuestaTroceada[2+3*i]) ,Integer.parseInt(respuestaTroceada[3+3*i]) ,(Integer.parseInt(respuestaTroceada[4+3*i]) & 0x3F) ,m);
							Log.i(LOG_TAG, "--> GP[" + i + "] days:" + aux.selectedDays + 
									" h:" + aux.hour + " m:" + aux.min + " o:" + aux.orden);

							// Slots with no days are left out, so the list holds only programmed
							// slots, still in slot order.
							if( aux.selectedDays != 0 ) { //que tenga +programitas
								loadedTramos.add(j, aux);
								j++;
							}
						}
						
						
						Log.i(LOG_TAG, "listOfTramos SIZE:" + loadedTramos.size());

						return 29;
					} catch (Exception e) {
						// A non-numeric field, or a reply with fewer than the 98 fields the loop
						// reads, ends here with code 0.
						Log.e(LOG_TAG, "GetGlobalProgsAsyncTask", e);
				        mAlertBox.setTitle(R.string.command_error_title);
				        mAlertBox.setMessage(R.string.command_error_msg);
						return 0;					
					}
					
				}
			}

			Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
	        mAlertBox.setTitle(R.string.command_error_title);
	        mAlertBox.setMessage(R.string.command_error_msg);
			return 0;
		}

	    @Override
	    protected void onPostExecute(Integer response) {
	        try {
	            if (dialog.isShowing()) {
					dialog.dismiss();
				}
	        } catch (IllegalArgumentException ex) {
	            Log.e(LOG_TAG, "GetGlobalProgsAsyncTask", ex);
	        }
	        // Only a successful load replaces both lists; other codes leave the list as it was.
	        if (response != null && response == 29) {
	            listOfOriginalTramos.clear();
	            listOfOriginalTramos.addAll(loadedTramos); //Lo guardamos también en la lista original
	            listOfTramos.clear();
	            listOfTramos.addAll(loadedTramos);
	            mAdapter.notifyDataSetChanged();
	        }
	        // The code is forwarded so handleMessage can show the prepared alert or refresh the
	        // list.
	        if (response != null)
				mInHandler.sendEmptyMessage(response);
	        super.onPostExecute(response);
	    }
	}

	private class SetProgramsAsync extends AsyncTask<String, Void, Integer> {
		private ProgressDialog dialog = new ProgressDialog(GlobalProgsSelection.this, R.style.MyDialogTheme);
		
	    @Override
	    protected void onPreExecute() {
	        dialog.setMessage(getString(R.string.saving));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();
	        super.onPreExecute();
	    }

		@Override
		protected Integer doInBackground(String... params) {
			// Ordenar los 32 tramos del adapter (items tipo GPitem)
            List<GPitem> orderedArray = new ArrayList<GPitem>();

            //Rellenamos con dummy todos los 32 tramos
            for(int i = 0; i < 32; i++) {
                // Builds a full 32-entry array of empty slots, then overlays each listed slot at
                // its own number. Slots missing from the list are therefore sent with days 0 at
                // 00:00.
                GPitem dummy = new GPitem(i,0,0,0,0);
                orderedArray.add(i, dummy);
            }
            //Insertamos los válidos
            for(int i = 0; i < listOfTramos.size(); i++) {
                // The placeholder, numbered 33, is skipped.
                if (listOfTramos.get(i).numTramo < 32)
                    orderedArray.set(listOfTramos.get(i).numTramo, listOfTramos.get(i));
            }

			//Generación comandos de OPGS y OPGM
            int sequence = 0;
            int global_index = 0;
            String cmd = "";
			// Each iteration sends one command: 32 OPGS slot commands, then one OPGM per zone,
			// then OPS1. When a stage runs out, the same iteration falls through to the next
			// stage, so every iteration sends something.
			while(sequence < 3) {
				// 0 == creando tramos 32
				// 1 == creando zonas
				// 2 == pidiendo el id de sincronización
                if (sequence == 0) {
                    if (global_index < 32) {
                        // Example: slot 0 on days 3 at 7:30 with orden 1 gives minorden 30 | 0x80
                        // = 158 and the command OPGS0,3,7,158/.
                        int minorden = (int) orderedArray.get(global_index).min;
                        if (orderedArray.get(global_index).orden == 1)
                            minorden = minorden | 0x80;
                        cmd = String.format("OPGS%d,%d,%d,%d/", orderedArray.get(global_index).numTramo, orderedArray.get(global_index).selectedDays,
                                orderedArray.get(global_index).hour, minorden);
                        global_index++;
                    } else {
                        // saltamos al siguiente apartado
                        sequence = 1;
                        global_index = 0;
                    }
                }

                if (sequence == 1) {
                    if (global_index < mZoneList.size()) {
                        int sprog0, sprog1, sprog2, sprog3;
                        // getSprog packs group n as slots 8n to 8n+7, one bit each. The command
                        // lists the groups from 3 down to 0 after the zone code.
                        sprog0 = mAdapter.getSprog(mZoneList.get(global_index), 0);
                        sprog1 = mAdapter.getSprog(mZoneList.get(global_index), 1);
                        sprog2 = mAdapter.getSprog(mZoneList.get(global_index), 2);
                        sprog3 = mAdapter.getSprog(mZoneList.get(global_index), 3);
                        cmd = String.format("OPGM%d,%d,%d,%d,%d/", mZoneList.get(global_index).getCode(), sprog3, sprog2, sprog1, sprog0);
                        // The zone's stored bytes are updated before the device has answered this
                        // command.
                        mApplication.getDbHelper().updateEOSProgsForZone(mZoneList.get(global_index), sprog0, sprog1, sprog2, sprog3);
                        global_index++;
                    } else {
                        // OPS1 para coger el id de sincronización
                        cmd = "OPS1/";
                        sequence = 2;
                    }
                }

                // Los envía
                if (sequence > 2)
                    break;

                // Gestion del envio
                Log.i(LOG_TAG, "Enviado: " + cmd);
                String respuestaCompleta = mApplication.getConnection().sendDataAndRcvResp(
                        cmd,
                        3,
                        5000);

                // Gestión de la respuesta
                if (respuestaCompleta == null) {
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);
                    return 2;
                }
                // Obtenemos, limpio, el array de char de la respuesta
                String[] respuestaTroceada = respuestaCompleta.split(",");

                if (respuestaTroceada[0].indexOf("OPOK") >= 0) {
                    // When field 5 of the OPS1 reply is a number from 1 to 255, it is stored as
                    // the sync id and the loop ends.
                    if (sequence == 2 && respuestaTroceada.length >= 6
                            && Integer.parseInt(respuestaTroceada[5]) > 0 && Integer.parseInt(respuestaTroceada[5]) < 256) {
                        mApplication.getDb().execSQL("UPDATE General SET programsPersianasSyncId = " + respuestaTroceada[5]);
                        //FINALMENTE SALIMOS
                        break;
                    }
                } else {
                    Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                    mAlertBox.setTitle(R.string.command_error_title);
                    mAlertBox.setMessage(R.string.command_error_msg);
                    return 0;
                }
            }

            // Reached after the sync id is stored; code 22 closes the activity.
            return 22;
		}


        @Override
        protected void onPostExecute(Integer response) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                Log.e(LOG_TAG, "GetGlobalProgsAsyncTask", ex);
            }
            if (response != null)
                mInHandler.sendEmptyMessage(response);
            super.onPostExecute(response);
        }
    }


	
	/**
	 * Renders listOfTramos and keeps one of three states for each slot number 0 to 31: checked,
	 * unchecked, or partial when the zones disagree. getCount uses fullList while the row methods
	 * read listOfTramos; updateListView passes the same list object for both.
	 */
	private class TramosAdapter extends BaseAdapter {

	    List<GPitem> fullList;
		private LayoutInflater mInflater;
		private boolean tramosGPChecked[];
		private boolean tramosGPUnchecked[];//para separar el desmarcado del inicial
		private boolean tramosGPPartial[];//para indicar conflicto entre zonas
	  	    
	    public TramosAdapter(Context ctx, List<GPitem> origList) {
	    	fullList = origList;
	  	    mInflater = LayoutInflater.from(ctx);
	  	  	tramosGPChecked = new boolean[32];
	  	  	tramosGPUnchecked = new boolean[32];
	  	  	tramosGPPartial = new boolean[32];
	    }

		public int getCount() {
			// Includes the placeholder row when one is present.
			return fullList.size();
		}

		public Object getItem(int position) {
			return fullList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public void toggle(int position) {
			// Toggles by slot number rather than row position, so the check follows the slot when
			// rows shift.
			int num = listOfTramos.get(position).numTramo;
            set(num, !tramosGPChecked[num]);
        }

      /**
       * Packs the eight slots of group into one byte for zone, where bit n stands for slot
       * group*8+n. Checked slots set their bit and unchecked slots leave it clear. Partial slots
       * copy the bit from the zone's stored byte at index 3 - group, the same index loadChecks
       * reads for that group. Example: group 1 with slot 9 checked and slot 10 partial, where the
       * stored byte has bit 0x04 set, gives 0x02 | 0x04 = 6.
       */
      public int getSprog(Zone zone, int group) {
   
    	  	int iniIndex  = group * 8;
    	  	List<Integer> teoricPSProgs;
    	  	
    	  	int dbZoneProgs = 0;
    	  	int resultGroupProgs = 0;
    	  	
  	  		teoricPSProgs = new ArrayList<Integer>();
  	  		int iniProg = 0;

  	  		for(int i = iniIndex; i < iniIndex + 8; i++) {  
		     	if ( tramosGPChecked[i] )
					resultGroupProgs |= 0x01<<iniProg;
  	  			else if ( tramosGPPartial[i] ) {
  	  				// En conflicto se mantiene lo que tenía guardado la zona
    				teoricPSProgs = mApplication.getDbHelper().getPSprogsOf(zone);
    			  	dbZoneProgs = teoricPSProgs.get( 3 - group);
    			 
    			 	if (( dbZoneProgs & ( 0x01<<iniProg ) ) > 0)
    			 		resultGroupProgs |= 0x01<<iniProg;	
  	  			}

			  	iniProg++;
		     }
		        		
		  	return resultGroupProgs;
        }

		/**
		 * Makes checked and unchecked mutually exclusive and clears partial, so an explicit user
		 * choice settles a conflict for all zones.
		 */
		public void set(int index, boolean value) {
			if (value) {
				tramosGPChecked[index] = true;
				tramosGPUnchecked[index] = false;
			} else {
				tramosGPChecked[index] = false;
				tramosGPUnchecked[index] = true;				
			}
			tramosGPPartial[index] = false;
	        notifyDataSetChanged();
	    }

		public void clearChecks() {
	        if (null != tramosGPChecked)
	            Arrays.fill(tramosGPChecked, false);
	        if (null != tramosGPUnchecked)
	            Arrays.fill(tramosGPUnchecked, false);
	        if (null != tramosGPPartial)
	            Arrays.fill(tramosGPPartial, false);

	    }
		
		/**
		 * Merges every zone's stored bytes into the three state arrays. The first zone sets each
		 * slot checked or unchecked; a later zone that disagrees turns it partial, and no later
		 * zone undoes that. Byte 3 feeds slots 0 to 7, byte 2 slots 8 to 15, byte 1 slots 16 to 23
		 * and byte 0 slots 24 to 31.
		 */
		public void loadChecks() {
	  	    List<Integer> teoricPSProgs = new ArrayList<Integer>();
	  	    int dbZoneProgs;
	  	    clearChecks();
            int sprog0, sprog1 , sprog2, sprog3;

            int bitscounter;
	  	    
            // Vamos leyendo cada bit de los grupos teóricos (sprogs guardados en la app)
	  	    for (int i = 0; i < mZoneList.size(); i++) {
                teoricPSProgs =  mApplication.getDbHelper().getPSprogsOf(mZoneList.get(i));
                sprog0 = teoricPSProgs.get(0);
                sprog1 = teoricPSProgs.get(1);
                sprog2 = teoricPSProgs.get(2);
                sprog3 = teoricPSProgs.get(3);

		  	    dbZoneProgs = sprog3;
	    	    bitscounter = 0x01;
			    // Example: zone A has bit 0x01 of byte 3 set and zone B has it clear. After A,
			    // slot 0 is checked; B then finds it checked with a clear bit and marks it
			    // partial.
			    for(int k=0; k < 8; k++) {
			    	//anadimos el tramo0 si tiene algun bit a 1
			    	if((dbZoneProgs & bitscounter) > 0) {
			    		if (tramosGPUnchecked[k] || tramosGPPartial[k] ) {
                            tramosGPChecked[k] = false;//pues podría no ponerlo, pero por si lo pusimos antes
                            tramosGPUnchecked[k] = false;
                            tramosGPPartial[k] = true;
                        }
                        else
			    			tramosGPChecked[k] = true;
			    	}
			    	else {  //los ponemos no marcados
			    		if (tramosGPChecked[k] || tramosGPPartial[k] ) {
                            tramosGPChecked[k] = false;//pues podría no ponerlo, pero por si lo pusimos antes
                            tramosGPUnchecked[k] = false;
                            tramosGPPartial[k] = true;
                        }
			    		else
							tramosGPUnchecked[k] = true;
				    }

					// tramo 1
					if((sprog2 & bitscounter) > 0) {
			    		if (tramosGPUnchecked[k + 8] || tramosGPPartial[k + 8] ) {
                            tramosGPChecked[k + 8] = false;//pues podría no ponerlo, pero por si lo pusimos antes
                            tramosGPUnchecked[k + 8] = false;
                            tramosGPPartial[k + 8] = true;
                        }
                        else
			    			tramosGPChecked[k + 8] = true;
			    	}
			    	else {  //los ponemos no marcados
			    		if (tramosGPChecked[k + 8] || tramosGPPartial[k + 8] ) {
                            tramosGPChecked[k + 8] = false;//pues podría no ponerlo, pero por si lo pusimos antes
                            tramosGPUnchecked[k + 8] = false;
                            tramosGPPartial[k + 8] = true;
                        }
			    		else
							tramosGPUnchecked[k + 8] = true;
			    	}

					// tramo 2
					if((sprog1 & bitscounter) > 0) {
			    		if (tramosGPUnchecked[k + 16] || tramosGPPartial[k + 16] ) {
                            tramosGPChecked[k + 16] = false;//pues podría no ponerlo, pero por si lo pusimos antes
                            tramosGPUnchecked[k + 16] = false;
                            tramosGPPartial[k + 16] = true;
                        }
                        else
			    			tramosGPChecked[k + 16] = true;
			    	}
			    	else {  //los ponemos no marcados
			    		if (tramosGPChecked[k + 16] || tramosGPPartial[k + 16] ) {
                            tramosGPChecked[k + 16] = false;//pues podría no ponerlo, pero por si lo pusimos antes
                            tramosGPUnchecked[k + 16] = false;
                            tramosGPPartial[k + 16] = true;
                        }
			    		else
							tramosGPUnchecked[k + 16] = true;
			    	}

					// tramo 3
					if((sprog0 & bitscounter) > 0) {
			    		if (tramosGPUnchecked[k + 24] || tramosGPPartial[k + 24] ) {
                            tramosGPChecked[k + 24] = false;//pues podría no ponerlo, pero por si lo pusimos antes
                            tramosGPUnchecked[k + 24] = false;
                            tramosGPPartial[k + 24] = true;
                        }
                        else
			    			tramosGPChecked[k + 24] = true;
			    	}
			    	else {  //los ponemos no marcados
			    		if (tramosGPChecked[k + 24] || tramosGPPartial[k + 24] ) {
                            tramosGPChecked[k + 24] = false;//pues podría no ponerlo, pero por si lo pusimos antes
                            tramosGPUnchecked[k + 24] = false;
                            tramosGPPartial[k + 24] = true;
                        }
			    		else
							tramosGPUnchecked[k + 24] = true;
			    	}

					// Advances the mask together with k, from 0x01 up to 0x80.
					bitscounter = bitscounter << 1;
			    }
		    }

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a new row when there is nothing to recycle; otherwise it reuses the holder
			// stored in the view's tag.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.globalprogs_selectionlist_row, null);

				holder = new ViewHolder();
				holder.tvNumofTramo = (TextView) convertView.findViewById(R.id.tv_numoftramo);
				holder.tvDaysSelected = (TextView) convertView.findViewById(R.id.tv_daysselected);
				holder.tvTimeStart = (TextView) convertView.findViewById(R.id.tv_timestart);
				holder.ivOrden = (ImageView) convertView.findViewById(R.id.iv_orden);
				holder.ivTramoSel = (ImageView) convertView.findViewById(R.id.checkbox);
				holder.rowNormal = (LinearLayout) convertView.findViewById(R.id.row_gp_default);
				holder.rowAddNew = (LinearLayout) convertView.findViewById(R.id.row_gp_addnew);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Log.i(LOG_TAG, "Tramo:" + String.valueOf(listOfTramos.get(position).numTramo));
			Log.i(LOG_TAG, "Day:" + getGPDays(position));
			Log.i(LOG_TAG, "Time:" + listOfTramos.get(position).getTime());
			Log.i(LOG_TAG, "Orden:" + String.valueOf(listOfTramos.get(position).orden));

            // Slot numbers of 32 and up are the placeholder, shown as the add-new row instead of
            // the normal row.
            if (listOfTramos.get(position).numTramo < 32) {
				holder.rowNormal.setVisibility(View.VISIBLE);
				holder.rowAddNew.setVisibility(View.INVISIBLE);
			} else {
				holder.rowNormal.setVisibility(View.INVISIBLE);
				holder.rowAddNew.setVisibility(View.VISIBLE);
			}
			
			holder.tvNumofTramo.setText(getGPTramoNum(position));
			holder.tvDaysSelected.setText(getGPDays(position));
			holder.tvTimeStart.setText(getGPTime(position));
			setGPOrden(position, holder.ivOrden);
			setGPCheck(position, holder.ivTramoSel);

			convertView.setTag(holder);
			return convertView;
		}
		
		private String getGPTramoNum(int position) {
			return String.valueOf(listOfTramos.get(position).numTramo + 1);//index más 1
		}
		
		/**
		 * Returns seven characters, one per day bit from 0x01 to 0x40: the day's letter when the
		 * bit is set and '-' otherwise. Days 0x05, for example, yield the day_L and day_X letters
		 * with dashes elsewhere.
		 */
		private String getGPDays(int position) {
			String gpDays="";

	        if ((listOfTramos.get(position).selectedDays & 0x01) > 0)
	        	gpDays += getString(R.string.day_L);
	        else              
	        	gpDays += "-";
	        if ((listOfTramos.get(position).selectedDays & 0x02) > 0)
	        	gpDays += getString(R.string.day_M);
	        else 
	        	gpDays += "-";
	        if ((listOfTramos.get(position).selectedDays & 0x04) > 0)
	        	gpDays += getString(R.string.day_X);
	        else 
	        	gpDays += "-";
	        if ((listOfTramos.get(position).selectedDays & 0x08) > 0)
	        	gpDays += getString(R.string.day_J);
	        else 
	        	gpDays += "-";
	        if ((listOfTramos.get(position).selectedDays & 0x10) > 0)
	        	gpDays += getString(R.string.day_V);
	        else 
	        	gpDays += "-";
	        if ((listOfTramos.get(position).selectedDays & 0x20) > 0)
	        	gpDays += getString(R.string.day_S);
	        else 
	        	gpDays += "-";
	        if ((listOfTramos.get(position).selectedDays & 0x40) > 0)
	        	gpDays += getString(R.string.day_D);
	        else 
	        	gpDays += "-";
	        
	        return gpDays;
		}
		
		private String getGPTime(int position) {
			return listOfTramos.get(position).getTime();
		}
		
		private void setGPOrden(int position, ImageView ivOrden) {
	        if (listOfTramos.get(position).orden == 1)
	        	ivOrden.setImageResource( R.drawable.icn_eurtgoup);
	        else 
	        	ivOrden.setImageResource( R.drawable.icn_eurtgodown);		        
		}
		
		private void setGPCheck(int position, ImageView ivCheck) {
			// In edit mode every row shows the gears icon. Otherwise checked, unchecked and
			// neither (the partial state) map to the on, off and warned icons.
			if(editandoProgs)
				ivCheck.setImageResource(R.drawable.icn_globprogsgears);
			else {
				if (tramosGPChecked[listOfTramos.get(position).numTramo])
					ivCheck.setImageResource(R.drawable.btn_check_buttonless_on);
				else {
					if (tramosGPUnchecked[listOfTramos.get(position).numTramo])
						ivCheck.setImageResource(R.drawable.btn_check_buttonless_off);
					else
						ivCheck.setImageResource(R.drawable.btn_check_buttonless_warned);															
				}				
			}
		}
		
	}  // TramosAdapter

	/**
	 * Caches one row's views in its tag so getView avoids repeated findViewById calls.
	 */
	private static class ViewHolder {
		TextView tvNumofTramo;
		TextView tvDaysSelected;
		TextView tvTimeStart;
		ImageView ivOrden;
		ImageView ivTramoSel;
		LinearLayout rowNormal;
		LinearLayout rowAddNew;
	}

	/**
	 * Mutable slot record: actualizaTramoEditado changes items in place, and SetProgramsAsync
	 * sends the same objects.
	 */
	private class GPitem {
		
		int numTramo;	//tramo
		int selectedDays;	//days
		int hour;	//hour
		int min;	//min
		int orden;	//orden
		
		public GPitem(int tramo, int days, int hr, int mn, int ordr) {
			numTramo = tramo;
			selectedDays = days;
			hour = hr;
			min = mn;
			orden = ordr;
		}

		public String getTime() {
			// Zero-padded, so hour 7 and minute 5 give 07:05.
			return String.format("%02d:%02d", hour, min);
		}

	} //GP item
	
/**
 * Removes items numbered 32 or more, which is the add-new placeholder. Callers run it before
 * inserting a slot, before adding a fresh placeholder, and when leaving edit mode.
 */
private void removeDummyGP() {
	//borra el DUMMY de tramos el "+": con tramo 33
	int size = listOfTramos.size();
	for(int i = 0; i < size; i++) {
		if(listOfTramos.get(i).numTramo >= 32) {
			listOfTramos.remove(i);
		}
	}
}

}
