/*
 * Lists the scenes stored in the local database, with general scenes (sceneType 0) first and
 * security scenes after them, and lets the user either edit or delete one, depending on the
 * boolean "EditionFlag" extra. Editing a general scene opens SceneItemsConfigurationMenu directly.
 * Editing a security scene may first ask for a numeric password, which a background task sends as
 * an OPKT command over the application's connection. A delete is confirmed in a dialog, then
 * another background task sends an OPW command and, on OPOK, removes the scene's rows from the
 * database. Both tasks report integer codes to IncomingHandler, which calls back into the activity
 * to show an error box, ask for the password again, open the editor, or drop the deleted scene
 * from the list.
 */
package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Scene;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SceneEditSelectionList extends ListActivity{

	private static final String LOG_TAG="SceneEditSelectionList";     
	private NexhoApplication mApplication=null;
	/**
	 * Read once in onCreate from the intent extra, defaulting to false. True means a tap opens the
	 * scene for editing; false means a tap offers to delete it.
	 */
	private boolean mEditionFlag=false;

	/**
	 * mAlertBox is reused: a background task sets its title and message first, and the handler
	 * shows it when it receives code 0.
	 */
	private AlertDialog.Builder mAlertBox, mConfirmationDialog,mNumericPasswordDialog; // Para cuadros de aviso
	private IncomingHandler mInHandler;
	private List<Scene> mSceneList = null;

	private SceneAdapter mAdapter;
	public class ViewHolder{
		Scene scene;
		TextView tvName;
		ImageView ivIcon;
	}

	/**
	 * Set on every list click and read later by the delete dialog, the password flow and the
	 * handler, so it must stay unchanged until those finish.
	 */
	private Scene mSelectedScene=null;
	private Cursor mCursor;
	private TextView mTVheader;
	/**
	 * Scroll state saved in onPause and restored in onResume, so the list keeps its place after
	 * returning from the editor; both values are 0 on the first resume.
	 */
	private int mCurrentPosition=0, mTopOffset=0;
	
	/********************************************************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title feature to be requested before setContentView;
		// setFeatureInt afterwards applies the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); /* Para mostrar el título con la cabecera */
        setContentView(R.layout.list_simple_menu_with_header);
        mApplication=(NexhoApplication) getApplication();

        // Created on the main thread before any task can post to it, so its messages are handled
        // on the UI thread.
        mInHandler = new IncomingHandler(this);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        ((TextView)findViewById(R.id.textTitle)).setText(R.string.scenes_title);	
        
        
        createAlertBox();
        createDialog();
        mEditionFlag=getIntent().getBooleanExtra("EditionFlag", false);
        
        mTVheader = (TextView)findViewById(R.id.tv_simple_list_header);
        if(mEditionFlag){
        	mTVheader.setText(R.string.scene_to_edit);
        }
        else{
        	mTVheader.setText(R.string.select_scene_delete);
        }
        // Runs the database queries synchronously while the activity is being created.
        showScenes();
	}
	
	
	
	@Override
	protected void onResume(){	
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
		// When the app returns from the background, the task is restarted from MainActivity
		// instead of resuming this list.
		if(MyLifecycleHandler.isApplicationInBackground()){
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");
			startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent()));
		}
	}
	
	@Override
	protected void onPause() {
		// The first visible row and its pixel top are recorded. For example, row 5 scrolled 30 px
		// out of view gives getTop -30, and setSelectionFromTop(5, -30) puts it back. An empty
		// list has no child, so the offset becomes 0.
		mCurrentPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        mTopOffset = (v == null) ? 0 : (v.getTop());
		super.onPause();
	}
	
	/* Callback para finish() de la activity hija */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		Log.d(LOG_TAG, "onActivityResult() y resultCode = " + resultCode);
		// Both edit paths launch with request code 1. When the editor ends with RESULT_OK, this
		// list finishes as well instead of staying on screen.
		if (resultCode == RESULT_OK && requestCode == 1) {
			finish();
        	return; 
        }	
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	protected void onListItemClick(ListView parent, View v, int position, long id) {
		Scene selectedScene=(Scene) parent.getItemAtPosition(position);
		mSelectedScene=selectedScene;
		
		if(mEditionFlag){
			Log.d(LOG_TAG, "Pulsada una escena para editar: "+selectedScene.getName());
			// Type 0 is a general scene and opens the editor at once. Any other type is a security
			// scene.
			if(mSelectedScene.getType() == 0){
				Intent intent=new Intent(this, SceneItemsConfigurationMenu.class);
				intent.putExtra("Scene", mSelectedScene);
				intent.putExtra("EditionFlag", true);
				startActivityForResult(intent,1);	
			}
			else{
				if(requestPassword()){
					askForSecurityPassword(true);
				}
				else{
					// With the password check off, code 27 is posted, so the editor opens through
					// the same handler path as a correct password.
					mInHandler.sendEmptyMessage(27);
				}
			}
		}
		else{
			Log.d(LOG_TAG, "Pulsada una escena para eliminar: "+selectedScene.getName()+"(ID="+selectedScene.getId()+")");
			// The "yes" button deletes mSelectedScene, which is why the selection is stored before
			// the dialog is shown.
			mConfirmationDialog.show();
		}
	}

	/* Cuadro de diálogo para pedir clave numérica para las escenas de seguridad */
	private void askForSecurityPassword(boolean title){
		EditText editText= new EditText(this); // Campo de texto
		/* La clave es NUMÉRICA */
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		editText.setKeyListener(new DigitsKeyListener());

		// A new builder and EditText are created on each call, so a retry (title false) shows an
		// empty field under the wrong-password title.
		mNumericPasswordDialog= new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mNumericPasswordDialog.setCancelable(false);
		if(title)
			mNumericPasswordDialog.setTitle(R.string.security_pwd); // Título del Alert
		else
			mNumericPasswordDialog.setTitle(R.string.wrong_pwd); // Título del Alert
		mNumericPasswordDialog.setView(editText); // Añadir el editText al cuadro
		mNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() { // Botón cancelar
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		mNumericPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() { // Botón OK
			public void onClick(DialogInterface dialog, int which) {			
				char[] password=editText.getText().toString().toCharArray();
				int passwordlenght=password.length;
				String command="OPKT";
				// Produces "OPKT", then the digits separated by commas, then "/". For example,
				// 1234 gives "OPKT1,2,3,4/", and empty input gives "OPKT/".
				for(int i=0;i<passwordlenght;i++){
					if(i!=0)
						command+=","+password[i];				
					else
						command+=password[0];
				}
				command+="/";
				Message msg=new Message();
				msg.obj=command;
				// Passed to a background task because sendDataAndRcvResp waits for the module's
				// reply.
				new CheckSecPwdAsyncTask().execute(msg);
			}
		});		
		mNumericPasswordDialog.show();
	}


	/* Adapta las escenas con su icono para el listado */
	private class SceneAdapter extends BaseAdapter{
		List<Scene> fullList;
		private LayoutInflater mInflater;
		public SceneAdapter(Context context, List<Scene> slist){
			this.fullList=slist;
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return fullList.size();
		}
		public Object getItem(int index) {
			return fullList.get(index);
		}

		public long getItemId(int index) {
			// The list position doubles as the row id.
			return index;
		}
		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the ViewHolder stored in its tag. A recycled view without a
			// tag is replaced by a newly inflated row.
			if (convertView != null) {
				if (convertView.getTag() != null) {
					holder = (ViewHolder) convertView.getTag();
				}
				else {
					// Adapta la vista
					convertView = mInflater.inflate(R.layout.simple_icon_row, null);
					holder = new ViewHolder();
					holder.tvName = (TextView)convertView.findViewById(R.id.tv_simple_icon_row);
					holder.ivIcon = (ImageView)convertView.findViewById(R.id.iv_simple_icon_row);

					convertView.setTag(holder);
				}
			}
			else {
				convertView = mInflater.inflate(R.layout.simple_icon_row, null);
				holder = new ViewHolder();
				holder.tvName = (TextView)convertView.findViewById(R.id.tv_simple_icon_row);
				holder.ivIcon = (ImageView)convertView.findViewById(R.id.iv_simple_icon_row);

				convertView.setTag(holder);
			}
			// Rebound on every call, because a recycled row may have shown another scene.
			holder.scene=(Scene)getItem(index);		
			holder.tvName.setText(holder.scene.getName());
			if(holder.scene.getType()==0)
				holder.ivIcon.setImageResource(R.drawable.icn_escena);
			else
				holder.ivIcon.setImageResource(R.drawable.icn_seguridad);
			convertView.setTag(holder);
			return convertView;
		}
	}

	/**
	 * Only an OK button is set here; each task fills in the title and message before code 0 shows
	 * the box.
	 */
	private void createAlertBox(){
		mAlertBox= new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
	}

	/**
	 * Built once and reused for every delete request.
	 */
	private void createDialog(){

		mConfirmationDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mConfirmationDialog.setTitle(R.string.delete);
		mConfirmationDialog.setMessage(R.string.want_to_delete);
		mConfirmationDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				Log.d(LOG_TAG,"Pulsado 'NO'. La escena no se va a eliminar");

			}
		});
		mConfirmationDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				Log.d(LOG_TAG,"Pulsado 'SI' La escena se va a eliminar");
				// Uses whichever scene was tapped most recently.
				new DeleteAsyncTask().execute(mSelectedScene);
			}
		});
	}
	
    
	/**
	 * Returns general scenes, then the other types, each ordered by the first projected column,
	 * id. Returns null if any exception occurs, discarding the rows already read.
	 */
	private List<Scene> getScenes(){
		List<Scene> scenes=new ArrayList<Scene>();
		mCursor=null;

		try{
			// Obtener primero las escenas generales y después las de seguridad
			String[] projection=new String[]{"id",
					"identifierGeneralScene",
					"sceneType",
					"name"};

			mCursor=mApplication.getDb().query("Scene", 
					projection, "sceneType=0", null, null, null, "1 ASC");
			if(mCursor!=null){
				if (mCursor.moveToFirst()) {
					do{
						int id = mCursor.getInt(0);
						int idGeneralScene = mCursor.getInt(1);
						String name = mCursor.getString(3);
						// The type is stored as 0 because the query only matched sceneType=0.
						scenes.add(new Scene(id, idGeneralScene, 0, name));
					}while(mCursor.moveToNext());

				}
			}
			
			mCursor=mApplication.getDb().query("Scene", 
					projection, "sceneType!=0", null, null, null, "1 ASC");
			if(mCursor!=null){
				if (mCursor.moveToFirst()) {
					do{
						int id = mCursor.getInt(0);
						int idGeneralScene = mCursor.getInt(1);
						int type = mCursor.getInt(2);
						String name = mCursor.getString(3);
						scenes.add(new Scene(id, idGeneralScene, type, name));
					}while(mCursor.moveToNext());
				}
				else{
					// With no security scenes, the list holds only the general scenes read above.
					return scenes;
				}
			}
			else{
				return scenes;
			}	
			Log.d(LOG_TAG, "Escenas obtenidas con \u00e9xito");
		}
		catch(Exception e){
			e.printStackTrace();
			// A null result marks a database error; showScenes turns it into an empty list.
			return null;
		}
		return scenes;
	}

	private void showScenes(){
		mSceneList= getScenes();
		if(mSceneList==null){
			Log.d(LOG_TAG, "No hay escenas generales");
			mSceneList=new ArrayList<Scene>();
		}
		// The adapter is set even when the list is empty, so the ListView shows no rows.
		mAdapter= new SceneAdapter(this, mSceneList);
		setListAdapter(mAdapter);
	}
	
    /**
     * Reads requestPasswdInSensorConf from the first General row. A value of 0 turns the password
     * off. Any other value, no row, or a database error all mean the password is required, and an
     * error also finishes the activity.
     */
    private boolean requestPassword(){
        Cursor cur=null;
        try{
     	   cur= mApplication.getDb().query("General",new String[]{"requestPasswdInSensorConf"}, 
     			   null, null, null, null, null);
     	   if(cur!=null && cur.moveToFirst()){
     		   if(cur.getInt(0)==0){
     			   return false; // La clave NO está activada
     		   }
     		   else{
     			   return true; // La clave está activada
     		   }
     	   }
     	   else{
     		   return true; // Sin datos se pide la clave
     	   }
        }catch(Exception e){
     	   e.printStackTrace();
     	   finish(); // Error con la DB: se cierra la activity
        }
        finally{
        	if(cur!=null && !cur.isClosed())
        		cur.close();
        }
 	   // Reached only after an exception.
 	   return true;
    }
    
	/**
	 * The result is a code for the handler; null means nothing is posted.
	 */
	private class DeleteAsyncTask extends AsyncTask<Scene, Void, Integer> {

		private ProgressDialog dialog=new ProgressDialog(SceneEditSelectionList.this,R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() { 

			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}


		@Override
		protected Integer doInBackground(Scene... scene) {
			String receivedCommand="";

			// The command spans a fixed range from the scene's first position. For example, a
			// first position of 200 sends "OPW200,296/".
			int nextChannelPosition=scene[0].getFirstScenePosition();
			int finalChannelPosition=nextChannelPosition+96;

			
			String sceneToSend="OPW"+String.valueOf(nextChannelPosition)+","+String.valueOf(finalChannelPosition)+"/";
			
			// A null reply gives code 2, which the handler treats through its default case.
			if((receivedCommand=mApplication.getConnection().sendDataAndRcvResp(sceneToSend, 5, 5000))!=null){
				Constants.ServerRespCode respCode=DirectMessage.getRespCode(receivedCommand);
				switch(respCode){
				case OPOK: { // El servidor dijo que todo va bien

					String where;
					// A general scene's rows are matched by type and identifierGeneralScene. Any
					// other type deletes every Scene row of that type.
					if(scene[0].getType()==0)
						where="sceneType="+scene[0].getType()+ " AND identifierGeneralScene="+scene[0].getIdGeneralScene();
					else
						where="sceneType="+scene[0].getType();
					// The SceneItem and SceneItemLoad rows and message 16 follow only when at
					// least one Scene row was deleted.
					if(mApplication.getDb().delete("Scene", where,
							null)>0){
						// Borrar directamente los items de escenas (SceneItem y SceneItemLoad)
						String whereSceneItem="associatedScene="+scene[0].getId();
						mApplication.getDb().delete("SceneItem", whereSceneItem, null);
						mApplication.getDb().delete("SceneItemLoad", whereSceneItem, null);

						mInHandler.sendEmptyMessage(16);
					}
					// Runs after any OPOK, even when no Scene row matched.
					mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1"); /* Incrementar el synchronizationID */
					
					break;
				}
				default:
					Log.d(LOG_TAG, "Comando recibido desconocido o il\u00f3gico");
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return 0;
				}
			}
			else{
				return 2;
			}
			// Reached after the OPOK branch; a null result means onPostExecute posts nothing.
			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
			try{
				// The isShowing check and the catch cover dismissing after the dialog's window is
				// gone.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}catch (IllegalArgumentException e) {
				Log.e(LOG_TAG,"DeleteAsyncTask",e);
			}
			if(result!=null){
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}
	
	private class CheckSecPwdAsyncTask extends AsyncTask<Message, Void, Integer> {

		private ProgressDialog dialog=new ProgressDialog(SceneEditSelectionList.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() { 

			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}


		@Override
		protected Integer doInBackground(Message... msg) {
			String receivedCommand="";
			String command=(String) msg[0].obj;
			/* Con menos de 4 dígitos el comando OPKT no es válido */
			if(command.length()< 11){
				Log.d(LOG_TAG, "Longitud OPKT no v\u00e1lida -- Pedir de nuevo");
				return 19;
			}


			if((receivedCommand=mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000))!=null){
				// OPOK maps to 27 (open the editor), OPER to 19 (ask again), and anything else to
				// 0 (error box).
				switch(DirectMessage.getRespCode(receivedCommand)){
				case OPOK: // El servidor dijo que todo va bien
					return 27;
				case OPER: // Clave de seguridad incorrecta
					return 19;
				default:
					Log.d(LOG_TAG, "Comando recibido desconocido o il\u00f3gico");
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return 0;
				}
			}
			else return 2;
		}
		@Override
		protected void onPostExecute(Integer result) {
			try{
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}catch(IllegalArgumentException e){
				Log.e(LOG_TAG,"CheckSecPwdAsyncTask",e);
			}
			if(result!=null){
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Holds the activity only weakly, so queued messages do not keep a finished activity in
	 * memory. Messages that arrive after it has been collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		
		private final WeakReference<SceneEditSelectionList> mActivity; 

		IncomingHandler(SceneEditSelectionList activity){
			mActivity= new WeakReference<SceneEditSelectionList>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SceneEditSelectionList activity=mActivity.get();
			if(activity!=null)
				activity.handleMessage(msg);
		}
	};
	
	/**
	 * Runs on the main thread, and each code comes either from a task's onPostExecute or directly
	 * from a click.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:{ // Mostrar el cuadro de aviso
			mAlertBox.show();	
			break;			
		}
		case 19: { // Pedir de nuevo la clave
			askForSecurityPassword(false);
			break;
		}			
		case 27: { // Clave correcta: editar la escena
			Intent intent=new Intent(this, SceneItemsConfigurationMenu.class);
			intent.putExtra("Scene", mSelectedScene);
			intent.putExtra("EditionFlag", true);
			startActivityForResult(intent,1);
			break;
		}
		case 16:{ // Escena eliminada
			// Borrar de la lista
			for(Scene scene:mSceneList){
				if(scene.getId()==mSelectedScene.getId()){
					mSceneList.remove(scene);
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
			break;
		}		
		default:{
			break;
		}
		}
	}

}
