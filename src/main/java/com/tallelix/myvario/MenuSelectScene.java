/*
 * Lists the general scenes, which are the Scene table rows with sceneType 0. A tap either opens
 * SceneActivation with the chosen scene or, when the activity was started with AssociationFlag
 * set, returns the scene as the result and closes. The list is reloaded from the database on every
 * onStart. The scroll position saved in onPause is restored in onResume. The query cursor is kept
 * in a field and closed in onDestroy.
 */
package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.dbentities.Scene;

import java.util.ArrayList;
import java.util.List;

public class MenuSelectScene extends ListActivity {

	/*--------------------------------------------------------------------------------------
	 * 								MEMBER & CONSTANTS
	 *----------------------------------------------------------------------------------------*/
	private NexhoApplication mApplication = null;

	private static final String LOG_TAG = "MenuSelectScene";
	private AlertDialog.Builder mAlertBox;

	private SceneAdapter mAdapter;
	private List<Scene> mSceneList = null;
	/*--------------------------------------------------------------------------------------*/
	private Boolean mAssociationFlag = false;

	private Cursor mCursor;

	/**
	 * These hold the first visible row and its pixel offset from the top of the list. onPause
	 * saves them and onResume restores them, and a click also sets the position.
	 */
	private int	mCurrentPosition = 0, mTopOffset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAssociationFlag = getIntent().getBooleanExtra("AssociationFlag", false);

		// The custom title is used only in association mode. It has to be requested before
		// setContentView, and its layout set after it.
		if(mAssociationFlag){
			/**Si mAssociationFlag es TRUE, entonces esta actividad es inicializada desde la actividad SceneAssociation.
			 * Si se pulsa una escena, en vez de lanzar la actividad SceneActivation, se devuelve la escena elegida
			 * como resultado y se cierra la actividad*/
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		setContentView(R.layout.scenes_menu);
		if(mAssociationFlag){
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			((TextView) findViewById(R.id.textTitle)).setText(R.string.scenes_title);
		}

		createAlertBox();
		mApplication = (NexhoApplication) getApplication();
	}

	@Override
	protected void onStart(){
		// Reloading here on every start makes scene changes appear when the user returns from
		// another activity.
		showGeneralScenes();
		super.onStart();
	}

	@Override
	protected void onResume() {
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################"+"\n\n");
			Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
		}
	}

	@Override
	protected void onPause() {
		mCurrentPosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// getTop of the first child is its offset, which is negative when it is partly scrolled
		// off. An empty list gives 0.
		mTopOffset = (v == null) ? 0 : v.getTop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Only the cursor from the latest query is left in the field, so that is the one closed
		// here.
		if(mCursor != null && !mCursor.isClosed())
			mCursor.close();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "Pulsado la escena " + String.valueOf(position+1));
		mCurrentPosition = position;

		Scene selectedScene = (Scene) l.getItemAtPosition(position);
		Intent intent;

		// In association mode the scene goes back as a RESULT_OK extra and the activity closes.
		// Otherwise SceneActivation is started and this list stays underneath.
		if(mAssociationFlag){
			intent = new Intent(this, SceneAssociation.class);
			intent.putExtra("Scene", selectedScene);
			setResult(RESULT_OK, intent);
			finish();
		}else{
			intent = new Intent(this, SceneActivation.class);
			intent.putExtra("Scene", selectedScene);
			startActivity(intent);
		}
	}

	private void createAlertBox(){
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	}
				});
	}

	/*********************************************************************************************
	 * DB Methods
	 *********************************************************************************************/
	private List<Scene> getGeneralScenes(){
		List<Scene> generalScenes = new ArrayList<Scene>();
		// The cursor is reset before each query and is not closed here. It stays open until
		// onDestroy.
		mCursor = null;

		try{
			String[] columns = new String[]{"id", "identifierGeneralScene", "name"};
			// Selects id, identifierGeneralScene and name where sceneType is 0, ordered by the
			// first column ascending.
			mCursor = mApplication.getDb().query(
					"Scene",							//Table
					columns,							//Column
					"sceneType=0",						//Selection ("column = ?")
					null,								//Selection args
					null,								//Group by
					null,								//Having
					"1 ASC"								//Orden
			);
			// An empty result returns null rather than an empty list. showGeneralScenes turns that
			// into an empty list.
			if(mCursor != null && !(mCursor.moveToFirst()))
				return null;

			do{
				int id = mCursor.getInt(0);
				int identifierGeneralScene = mCursor.getInt(1);
				String name = mCursor.getString(2);
				Scene scene = new Scene(id, identifierGeneralScene, 0, name);
				generalScenes.add(scene);
			}while(mCursor.moveToNext());
			Log.d(LOG_TAG, "Escenas generales obtenidas con éxito");
			return generalScenes;

		}catch(Exception e){
			Log.e(LOG_TAG, "Excepción obteniendo las escenas generales: " + e.getMessage());
			return null;
		}
	}

	private void showGeneralScenes(){
		mSceneList = getGeneralScenes();
		if(mSceneList == null){
			Log.d(LOG_TAG, "No hay escenas generales");
			mSceneList = new ArrayList<Scene>();
		}
		// A fresh adapter is built on each call, so the list always reflects the latest query.
		mAdapter = new SceneAdapter(this, mSceneList);
		setListAdapter(mAdapter);
	}

	/*********************************************************************************************
	 * Inner Classes
	 *********************************************************************************************/
	public class ViewHolder {
		Scene scene;
		TextView tvName;
		ImageView ivIcon;
	}

	private class SceneAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		List<Scene> fullList;

		public SceneAdapter(Context context, List<Scene> sceneList) {
			fullList = sceneList;
			mInflater = LayoutInflater.from(context);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row is reused when it carries a ViewHolder tag. The icon is set only when
			// a row is inflated, since it is the same for every row.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.simple_icon_row, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_simple_icon_row);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_simple_icon_row);
				holder.ivIcon.setImageResource(R.drawable.icn_escena);
				convertView.setTag(holder);
			}
			holder.scene = (Scene) getItem(position);
			holder.tvName.setText(holder.scene.getName());
			convertView.setTag(holder);
			return convertView;
		}
	}

}//end class MenuSelectScene
