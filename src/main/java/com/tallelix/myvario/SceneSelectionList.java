/*
 * Shows the scene types the user can still create and opens the scene configuration screen for the
 * chosen one. initOptions asks sceneAlreadyExists about each type, so the general scene is offered
 * until 10 exist and each sensor type only while none exists. Choosing a sensor type may first
 * need a numeric password. The password is sent to the module as an OPKT message from
 * CheckSecPwdAsyncTask, and the resulting code goes through IncomingHandler into handleMessage.
 * handleMessage then opens the configuration screen, asks for the password again or shows an
 * alert. The scroll position is saved in onPause and restored in onResume, and a return from the
 * background restarts the task at MainActivity.
 */
package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.DirectMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SceneSelectionList extends ListActivity {
	private static final String LOG_TAG = "SceneSelectionList";

	private NexhoApplication		mApplication =null;
	private TextView 				mTVheader;
	private ArrayList<ItemHolder> 	mOptions = null;
	private IconListViewAdapter 	mAdapter;
	
	private AlertDialog.Builder	mAlertBox;
	private AlertDialog.Builder	mNumericPasswordDialog;
	private IncomingHandler 		mInHandler;
	/**
	 * Saved on each click so that handler case 27, which may run only after the asynchronous
	 * password check, knows which type to pass as "ModuleType".
	 */
	private int					mSensorSelectedType;

	/**
	 * Filled in by onPause and applied in onResume; both start at 0, so the first display begins
	 * at the top of the list.
	 */
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.list_simple_menu_with_header);
		mApplication = (NexhoApplication) this.getApplication();
        
        // Created before any message can be posted; the async task and the no-password path both
        // send their result codes to this handler.
        mInHandler = new IncomingHandler(this);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) this.findViewById(R.id.textTitle);
        title.setText(R.string.scenes_title);

        // The builder created here is reused by handler cases 0 and 2 and by the async task, which
        // sets its title and message before case 0 shows it.
        createAlertBox();

        mTVheader = (TextView) findViewById(R.id.tv_simple_list_header);
        mTVheader.setText(R.string.select_scene_type);

		mOptions = new ArrayList<ItemHolder>();
		// getView reads from the list passed here, and mAdapter.add in initOptions appends to that
		// same list.
		mAdapter = new IconListViewAdapter(this, R.layout.main_row, mOptions);
		this.setListAdapter(mAdapter);

		initOptions();
	}


	@Override
	protected void onResume() {
		// Restores the offsets captured in onPause, so coming back from the configuration screen
		// keeps the user's place in the list.
		this.getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();

		/*
		 * Comprobar si estamos en background y si es así procesar y reiniciar depués
		 */

		if(MyLifecycleHandler.isApplicationInBackground()) {
			// The flag is cleared before restarting, so the restarted flow does not trigger this
			// branch a second time.
			MyLifecycleHandler.setApplicationIsInForeground();

			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");

			//Volvemos al inicio
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			ComponentName cn = intent.getComponent();

			// makeRestartActivityTask clears the current task and starts MainActivity as its new
			// root, so this list does not stay on the back stack.
			Intent mainIntent = Intent.makeRestartActivityTask(cn);
			startActivity(mainIntent);
		}

	}

	@Override
	protected void onPause() {
		// Save current scroll position
		mCurrentPosition = this.getListView().getFirstVisiblePosition();

		// The first visible child's top is negative when it is partly scrolled off; with an empty
		// list there is no child, so the offset is 0.
		View v = this.getListView().getChildAt(0);
		mTopOffset = (v == null) ? 0 : v.getTop();

		super.onPause();
	}



	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(LOG_TAG, "onActivityResult() y resultCode = " + resultCode);
    	
	// Request code 1 is used for both launches of SceneItemsConfigurationMenu, so a scene
	// configured with RESULT_OK also closes this chooser.
	if(resultCode == RESULT_OK && requestCode == 1) {
    		this.finish();
    	}
    	else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    

    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ItemHolder item = (ItemHolder) l.getItemAtPosition(position);
		
		Log.d(LOG_TAG, "Pulsado '" + item.getItemName() + "'");
		
		mSensorSelectedType = item.getSensorType();
		
		// The general scene never needs the password; every sensor type goes through
		// requestPassword first.
		if( mSensorSelectedType == 0 ) {	// General
			Intent intent = new Intent(this, SceneItemsConfigurationMenu.class);
	    	intent.putExtra("ModuleType", mSensorSelectedType);
	    	this.startActivityForResult(intent, 1);
		}
		else {
			boolean requiresLogin = requestPassword();
			if( requiresLogin ) {
				askForSecurityPassword(true);
			}
			else {
				// 27 is the same code the async task returns on OPOK, so the no-password path and
				// the accepted-password path share one handler case.
				mInHandler.sendEmptyMessage(27);
			}
		}

	}

    
	/**
	 * When first is false, the title tells the user the password was wrong; that case comes from
	 * handler code 19, after a short entry or an OPER reply.
	 */
	private void askForSecurityPassword( boolean first ) {
		final EditText 		editText;
		editText = new EditText(this);

		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	
    	// Limits input to digits, which is the format the OPKT message expects.
    	editText.setKeyListener(new DigitsKeyListener());
    	
    	mNumericPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
   		mNumericPasswordDialog.setCancelable(false);
   		if( first ) {
   			mNumericPasswordDialog.setTitle(R.string.security_pwd);
   		}
   		else {
   			mNumericPasswordDialog.setTitle(R.string.wrong_pwd);
   		}
   		mNumericPasswordDialog.setView(editText);
   		// Cancel only closes the dialog, so no scene screen is opened.
   		mNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
   			public void onClick(DialogInterface dialog, int whichButton) {

   			}
   		});
   		mNumericPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
   			public void onClick(DialogInterface dialog, int whichButton) {
   				String numericPassword = editText.getText().toString();
   				char[] pwdItems;
   				char curChar;
   				
   				pwdItems = numericPassword.toCharArray();
   				
   				String msgToSend = "OPKT";
   				
   				// Joins the digits with commas between the prefix and a trailing slash. For
   				// example, 1234 gives "OPKT1,2,3,4/" (12 chars), 123 gives "OPKT1,2,3/" (10), and
   				// an empty entry gives "OPKT/" (5).
   				for(int i=0,len=pwdItems.length; i<len; i++) {
   					curChar = pwdItems[i];
   					if(i != 0) {
   						msgToSend += ("," + curChar);
   					}
   					else {
   						msgToSend += pwdItems[0];
   					}	
   				}
   				msgToSend += "/";
   				Message msg = new Message();
   		    	msg.obj = msgToSend;
   		    	// The module exchange blocks, so it runs in the task's background thread, not on
   		    	// the UI thread.
   		    	new CheckSecPwdAsyncTask().execute(msg);
   			}
   		});
   		mNumericPasswordDialog.show();
	}
	
	private void createAlertBox() {
	 	// Only the OK button is fixed here; the title and message depend on which case shows the
	 	// box.
	 	mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);

	 	mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
	     	public void onClick(DialogInterface dialog, int whichButton) {

	     	}
	 	});
	}
	


	 /**
	  * Types already present are left out, and the order of the checks below is the order shown in
	  * the list.
	  */
	 private void initOptions() {
			mOptions = new ArrayList<ItemHolder>();
			ItemHolder curItem;
			
			try {
				// General Scene
				if(!sceneAlreadyExists(0)) {
					curItem = new ItemHolder();
					curItem.setItemName(getString(R.string.general));
					curItem.setSensorType(0);
					
					mOptions.add(curItem);
				}
				
				if(!sceneAlreadyExists(211)) {
					curItem = new ItemHolder();
					curItem.setItemName(getString(R.string.sensor_presence));
					curItem.setSensorType(211);
					
					mOptions.add(curItem);
				}
				
				if(!sceneAlreadyExists(212)) {
					curItem = new ItemHolder();
					curItem.setItemName(getString(R.string.sensor_flooding));
					curItem.setSensorType(212);
					
					mOptions.add(curItem);
				}
				if(!sceneAlreadyExists(213)) {
					curItem = new ItemHolder();
					curItem.setItemName(getString(R.string.sensor_fire));
					curItem.setSensorType(213);
					
					mOptions.add(curItem);
				}
				if(!sceneAlreadyExists(214)) {
					curItem = new ItemHolder();
					curItem.setItemName(getString(R.string.sensor_gas));
					curItem.setSensorType(214);
					
					mOptions.add(curItem);
				}
				if(!sceneAlreadyExists(225)) {
					curItem = new ItemHolder();
					curItem.setItemName(getString(R.string.sensor_generec1));
					curItem.setSensorType(225);
					
					mOptions.add(curItem);
				}
				if(!sceneAlreadyExists(226)) {
					curItem = new ItemHolder();
					curItem.setItemName(getString(R.string.sensor_generec2));
					curItem.setSensorType(226);
					
					mOptions.add(curItem);
				}
				if(!sceneAlreadyExists(227)) {
					curItem = new ItemHolder();
					curItem.setItemName(getString(R.string.sensor_generec3));
					curItem.setSensorType(227);
					
					mOptions.add(curItem);
				}
				if(!sceneAlreadyExists(228)) {
					curItem = new ItemHolder();
					curItem.setItemName(getString(R.string.sensor_generec4));
					curItem.setSensorType(228);
					
					mOptions.add(curItem);
				}
				if(!sceneAlreadyExists(229)) {
					curItem = new ItemHolder();
					curItem.setItemName(getString(R.string.sensor_generec5));
					curItem.setSensorType(229);
					
					mOptions.add(curItem);
				}
				if(!sceneAlreadyExists(230)) {
					curItem = new ItemHolder();
					curItem.setItemName(getString(R.string.sensor_generec6));
					curItem.setSensorType(230);
					
					mOptions.add(curItem);
				}

				
				Log.d(LOG_TAG, "Opciones del menú añadidas");
			} catch (Exception e) {
				e.printStackTrace();
				this.finish();
				return;
			}
			
			// Copies the staged items into the adapter, whose list getView reads.
			if(mOptions != null && mOptions.size() > 0) {
				for (int i=0; i<mOptions.size(); i++) {
					mAdapter.add(mOptions.get(i));
				}				
			} 
			

			mAdapter.notifyDataSetChanged();			
		}
	 
	 
	 /**
	  * Reads the flag from the first row of General. A value of 0 means no password; any other
	  * value, no row or a null cursor keeps the default true. On an exception the activity
	  * finishes and true is returned.
	  */
	 private boolean requestPassword() {
		 final String dbTable = "General";
		 final String col1 = "requestPasswdInSensorConf";
		 Cursor cur = null;
		 boolean boolReturned = true;
		 
		 try {
	    	 cur = mApplication.getDb().query(dbTable, new String[]{col1}, null, null, null, null, null);
	    	 if(cur != null) {
	    		 if(cur.moveToFirst()) {
	    			 int requestPassword = cur.getInt(0);
	    			 
	    			 if(requestPassword == 0) {
	    				 boolReturned = false;
	    			 }
	    			 else{
	    				 boolReturned = true;
	    			 }
	    		 } 
	    	 }
	    	 // Closing here and again in finally is harmless, because both places check isClosed
	    	 // first.
	    	 if(cur != null) {
	    		 if(!cur.isClosed()) {
	    			 cur.close();
	    		 }
	    	 }
	     } catch(Exception e) {
	    	 e.printStackTrace();
	    	 
	    	 // Error crítico, no puede ser...
	    	 this.finish();
			 return true;
	     } finally {
			 if(cur != null) {
				 if(!cur.isClosed()) {
					 cur.close();
				 }
			 }
		 }
		 return boolReturned;
	 }
	 
	/**
	 * Returns true when type 0 already has 10 or more rows, or when a sensor type has any row. On
	 * an exception it returns false, so the option is still offered.
	 */
	private boolean sceneAlreadyExists( int sceneType ) {
		final String dbTable = "Scene";
		final String col = "id";
		String whereClause = "sceneType=" + sceneType;
		Cursor cur = null;
		boolean boolReturned = false;
	
		try {
			cur = mApplication.getDb().query(dbTable, new String[]{col}, whereClause, null, null, null, null);
			if(cur != null) {
				if(cur.moveToFirst()) {
					if( sceneType == 0 ) {	// Genérica
				    	// For example, 9 general scenes gives false and the option is still
				    	// offered; 10 gives true and it is hidden.
				    	int numRowReturned = cur.getCount(); // Si hay 10 o más ya no añadimos más 
			    		if(numRowReturned < 10) {
			    			boolReturned = false;
			    		}
			    		else {
			    			boolReturned = true;
			    		}
			    	}
			    	else {
			    		boolReturned = true;
			    	}
				} 
				else {	// Cursor vacío
					boolReturned = false;
				}
			} 
			else {	// Cursor vacío
				boolReturned = false;
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cur != null) {
				if(!cur.isClosed()) {
					cur.close();
				}
			}
		}
		return boolReturned;
	}


	/**
	 * Runs on the UI thread via IncomingHandler. Code 0 shows the error the async task prepared,
	 * 27 opens the configuration, 19 asks for the password again and 2 reports no connection;
	 * other codes do nothing.
	 */
	private void handleMessage( Message msg ) {
		switch(msg.what) {
		case 0:
    		mAlertBox.show();
    		break;
    	case 27:
   			Intent intent = new Intent(this, SceneItemsConfigurationMenu.class);
        	intent.putExtra("ModuleType", mSensorSelectedType);
        	this.startActivityForResult(intent, 1);
    		break;
    	case 19:
    		askForSecurityPassword(false);
    		break;
    	case 2:
    		// The title and message are set each time because the same builder may still hold the
    		// command-error text from an earlier case 0.
    		mAlertBox.setTitle(R.string.impossible_conn);
    		mAlertBox.setMessage(R.string.check_conn);
    		mAlertBox.show();
    		break;
    	}
	}


	public class ItemHolder {
		private String itemName;
		private int sensorType;
		
		public String getItemName() {
			return itemName;
		}
		
		public void setItemName(String itemName) {
			this.itemName = itemName;
		}
	
		public int getSensorType() {
			return sensorType;
		}
	
		public void setSensorType(int sensorType) {
			this.sensorType = sensorType;
		}
	}

	
	public class IconListViewAdapter extends ArrayAdapter<ItemHolder> {
		private ArrayList<ItemHolder> items;

		public IconListViewAdapter(Context context, int textViewResourceId, ArrayList<ItemHolder> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ItemHolder curItem;

			// Ensure we have a view to work with
			if (view == null) {
				// Inflates only when the list has no recycled row to reuse.
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.simple_icon_row, null);
			}
			// Get the data item for this position
			curItem = items.get(position);
			if (curItem != null) {
				// Check/set the text
				TextView tvItemName = (TextView) view.findViewById(R.id.tv_simple_icon_row);
				if (tvItemName != null) {
					tvItemName.setText(curItem.getItemName());
				}
				// Check/set the image
				ImageView ivItemIcon = (ImageView) view.findViewById(R.id.iv_simple_icon_row);
				// The icon depends only on the type: 0 gets the scene icon and every sensor type
				// gets the security icon.
				if(curItem.getSensorType() == 0) {
					ivItemIcon.setImageResource(R.drawable.icn_escena);
				}
				else {
					ivItemIcon.setImageResource(R.drawable.icn_seguridad);
				}
			}
			return view;
		}
	}
	
	/**
	 * A static class holding a weak reference does not keep a destroyed activity alive through
	 * queued messages; once the activity is collected, messages are dropped.
	 */
	static class IncomingHandler extends Handler {
	    private final WeakReference<SceneSelectionList> mActivity;

	    IncomingHandler(SceneSelectionList activity) {
	        mActivity = new WeakReference<SceneSelectionList>(activity);
	    }

	    @Override
		public void handleMessage( Message msg ) {
	    	SceneSelectionList activity = mActivity.get();
	    	if (activity != null) {
	    		activity.handleMessage(msg);
	        }
	    }
	}


	private class CheckSecPwdAsyncTask extends AsyncTask<Message, Void, Integer> {
		private ProgressDialog dialog;

		public CheckSecPwdAsyncTask() {
			// The progress dialog is built with the activity as its context, and the task is
			// created from the dialog's OK listener.
			dialog = new ProgressDialog(SceneSelectionList.this, R.style.MyDialogTheme);
		}

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(getString(R.string.waiting_for_module));
			this.dialog.setCancelable(false);
			this.dialog.setIndeterminate(true);
			this.dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Message... params) {
			Integer result = null;
			String msgToSend = (String) params[0].obj;

			// Comprobamos que la longitud es correcta -> 4 chars + 4 dígitos + 3 comas = 11
			int msgToSendLen = msgToSend.length();
			// A short message is rejected before contacting the module. Code 19 reopens the
			// password dialog with the wrong-password title.
			if (msgToSendLen < 11) {
				Log.d(LOG_TAG, "Longitud OPKT no válida -- Pedir de nuevo");
				result = 19;
			} else {
				String msgReceived = mApplication.getConnection().sendDataAndRcvResp(msgToSend, 5, 5000);
				// A null reply is treated as no answer from the module and becomes code 2, the
				// connection alert.
				if (msgReceived == null) {
					// Mensaje de NO respuesta
					result = 2;
				} else {
					// OPOK means the password was accepted (27), and OPER means it was refused
					// (19). Any other reply prepares the command-error alert and returns 0.
					switch (DirectMessage.getRespCode(msgReceived)) {
						case OPOK:
							result = 27;
							break;
						case OPER:
							result = 19;
							break;
						default:
							Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
							mAlertBox.setTitle(R.string.command_error_title);
							mAlertBox.setMessage(R.string.command_error_msg);
							result = 0;
							break;
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// dismiss can throw IllegalArgumentException; it is caught and logged so the result is
			// still posted afterwards.
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException iae) {
				Log.e(LOG_TAG, "CheckSecPwdAsyncTask", iae);
			}
			if (result != null) {
				// The result is handed to the handler, so the UI reaction runs in handleMessage,
				// just like the no-password path.
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}

}
