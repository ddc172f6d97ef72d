/*
 * Shows the live video of one camera, taken from the launching intent, and lets the user pinch to
 * zoom, drag to pan, save snapshots and switch the camera's alarm state. onResume starts a
 * background connection in setCam. On success it opens the video, hands the connection to the
 * drawing surface and starts a 50 ms orientation poll on the main thread; onPause stops the poll
 * and drawing and releases the link under the lock setCam checks. LOGIN_STATE, set by the login
 * attempt, gates the controls. Snapshots and the alarm toggle run on worker threads and report
 * back through handler messages that chain each next step.
 */
package com.tallelix.myvario.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.fos_playview.VideoSurfaceView;
import com.tallelix.myvario.fos_utils.Global;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.Sensor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class HDCameraViewer extends Activity{
	
	/**
	 * The Camera intended to be seen.
	 */
	private Camera mCamera;
	
	/**
	 * The surface PlayView where the camera image is drawn.
	 */
	private VideoSurfaceView mVideoSurfaceView;
	
	/**
	 * Takes the picture.
	 */
	private ImageButton snapshotButton;
	/**
	 * Second snapshot button, shown only in the landscape layout near the bottom right corner; its
	 * clicks are forwarded to snapshotButton, so both share one handler.
	 */
	private ImageButton snapshotButton2;
	
	/**
	 * Starts the alarm toggle; enabled by updateUI only while LOGIN_STATE is 0.
	 */
	private Button toggleSecurityButton;
	
	/**
	 * Pinch handler that multiplies the running zoom by each gesture step and clamps the result to
	 * the range 1 to 3, so the view can't shrink below its unscaled size. Example: zoom 2.5 and a
	 * step of 1.5 give 3.75, which is clamped to 3.0.
	 */
	private class ScaleListener 
		extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	        @Override
	        public boolean onScale(ScaleGestureDetector detector) {
	            mScaleFactor *= detector.getScaleFactor();

	            // Don't let the object get too small or too large.
	            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 3.0f));

	            updateVideoParams();
	            return true;
	        }
	}
	
	  /**
	   * Applies zoom and pan together: the camera container is scaled about its pivot, the surface
	   * is shifted by the pan offsets and resized to the container size times the zoom. Example: a
	   * 1080×607 container at zoom 2 gives a 2160×1214 surface. Called from onScale, from every
	   * touch event and after each orientation change.
	   */
	  void updateVideoParams(){
  		RelativeLayout frame_container = (RelativeLayout) 
  				findViewById(R.id.rl_camera_interior);
  		
  		frame_container.setScaleX(mScaleFactor);
  		frame_container.setScaleY(mScaleFactor);
  		mVideoSurfaceView.setX(mPosX);
  		mVideoSurfaceView.setY(mPosY);
  		// Math.round handles fractional sizes from zoom steps, e.g. 607 × 1.5 = 910.5 becomes 911.
  		int new_width = Math.round(frame_container.getWidth() * mScaleFactor);
		int new_height = Math.round(frame_container.getHeight() * mScaleFactor);
		ViewGroup.LayoutParams params_hd_camera = 
						mVideoSurfaceView.getLayoutParams();
		params_hd_camera.width = new_width;
		params_hd_camera.height = new_height;
		mVideoSurfaceView.setLayoutParams(params_hd_camera);
		mVideoSurfaceView.invalidate();
	}
	
	/**
	 * Fed only when exactly two pointers are down, see onTouchEvent.
	 */
	private ScaleGestureDetector mScaleDetector;
    /**
     * Current zoom, kept within 1 to 3 by ScaleListener and reset to 1 on each orientation change.
     */
    private float mScaleFactor = 1.f;
    /**
     * Pan offsets in unzoomed pixels, set directly as the surface's X and Y and reset to 0 on each
     * orientation change.
     */
    private float mPosX = 0;
    private float mPosY = 0;
    /**
     * Last position of the dragging pointer, used to compute each move's delta.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Id of the dragging pointer; while it is INVALID_POINTER_ID, move events are ignored.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
	
    static final String LOG_TAG = "HDCameraViewer";
    
    private IncomingHandler mInHandler;
    
    /**
     * Inner class for the message handler of this activity.
     */
    static class IncomingHandler extends Handler{
    	
    	/**
    	 * A reference for the Activity class.
    	 */
    	private final WeakReference<HDCameraViewer> mActivity;
    	
    	/**
    	 * The default Handler constructor. 
    	 * @param act - The  Context of the Activity who the Handler works with.
    	 */
    	IncomingHandler(HDCameraViewer act){
    		// Only a weak reference is kept, so queued messages can't keep a finished activity
    		// alive.
    		this.mActivity = new WeakReference<HDCameraViewer>(act);
    	}
    	
    	/**
    	 * @see android.os.Handler#handleMessage(android.os.Message)
    	 * Handles a Message requested by the Activity.
    	 */
    	@Override
		public void handleMessage(Message msg) {
    		// A null result means the activity has already been collected; the message is then
    		// dropped.
    		HDCameraViewer act = mActivity.get();
            if (act != null) {
            	act.handleMessage(msg);
            }
    	}
    }
    
    /**
     * Status text, shown while not logged in to the camera and hidden once LOGIN_STATE is 0.
     */
    private TextView mState;
    /**
     * Indicator made visible while the camera's state is 1.
     */
    private ImageView mSegState;
    
    /**
     * Target alarm state, 0 or 1, chosen by toggleState and reused by every phase of the toggle
     * chain in handleMessage.
     */
    private int toggleNewState;
    /**
     * Text for the progress dialog of the next ToggleStateTask; it is set before each execute
     * because the task reads it in onPreExecute.
     */
    private String msgActivation = "";
    
    /**
     * The connection with the HD camera.
     */
    HDcamConnect hdcam;
    
    /**
     * Checked at the start of each poll tick; setting it ends the poll at the next tick.
     */
    private boolean cam_controller_stop;
    /**
     * Created with the main thread's looper when the activity is constructed. The orientation poll
     * therefore runs on the UI thread even though initCamController is called from the connection
     * thread.
     */
    private Handler cam_controller_handler = new Handler();
    /**
     * Orientation last laid out. ORIENTATION_UNDEFINED makes the first tick lay out, and -1 asks
     * the next tick to redo the landscape sizes without reapplying the header, options and
     * immersive flags.
     */
    private int last_orientation;
    /**
     * Makes the camera configuration call in saveSnapShot run only once per activity instance,
     * before the first snapshot.
     */
    private boolean cam_configured = false;
    /**
     * Set after storage permission is granted and consumed by the next successful connection in
     * setCam, which then saves a snapshot; cleared after each login attempt.
     */
    private boolean save_snapshot = false;
    /**
     * Written on the UI thread in onPause and onResume and read by the connection thread inside
     * the same lock; volatile keeps the read current.
     */
    private volatile boolean mPaused = false;
    private LinearLayout ll_options;
    /**
     * Decor view flags captured in onCreate and restored on return to portrait, which undoes the
     * immersive flags set for landscape.
     */
    private int init_SystemUiVisibility;
    
	/**
	 * Snapshot buffer size, 1024 × 512 = 524288 bytes.
	 */
	public static Integer dataLen = 1024*512;
	/**
	 * Result of the last login. It is -3 before any attempt and 0 once linked to the camera; any
	 * other value is a failed login, which LOGIN_FAILED reports in arg1.
	 */
	public int LOGIN_STATE = -3;
	/**
	 * One buffer shared by every snapshot; saveSnapShot fills it and writes it out from a worker
	 * thread.
	 */
	public byte[] snapData = new byte[dataLen];
	
	/**
	 * Dialog ids for showDialog and onCreateDialog. The async tasks also send them as progress
	 * values, and handleMessage receives them as message.obj with what 0.
	 */
	private static final int DIALOG_NO_CONNECTION_WITH_CAMERA = 1;
	private final int DIALOG_CAMERA_ERROR = 2;
	private final int DIALOG_COMMAND_ERROR = 3;
	private final int DIALOG_NEXHONT_NO_CONNECTION = 4;
	private static final int DIALOG_OPER = 8;
	private static final int DIALOG_NO_CONNECTION = 9;
	
	/**
	 * Checks if the security password was introduced and if the passwords was correct.
	 */
	private boolean securityPassOK = false;
    
    /**
     * A named constant in Activity class. Associated to ID 11.
     */
	public final static int OPEN_VIDEO_FAILED = 11;
	
	/**
	 * LOGIN_FAILED, OPEN_VIDEO_OK and OPEN_VIDEO_FAILED are the codes mHandler handles, sent from
	 * the connection thread in setCam.
	 */
	public final static int LOGIN_FAILED = 15;
	
	public final static int OPEN_VIDEO_OK = 16;
    
	/**
	 * Sent to mInHandler to save a snapshot; -1 can't clash with the other codes handled there,
	 * which are all 0 or above.
	 */
	private static final int SAVESNAPSHOT = -1;
	
	/**
	 * Message handler for async calls and to perform UI changes.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so setCam's worker thread routes its UI changes through
			// here; both failure codes end in the retry dialog of show_error_conex.
			switch(msg.what){
				case LOGIN_FAILED:
					Toast.makeText(getApplicationContext(), 
								"LOGIN FAILED: "+msg.arg1, Toast.LENGTH_LONG).show();
					show_error_conex();
					break;
				case OPEN_VIDEO_OK:
					updateUI();
					break;
				case OPEN_VIDEO_FAILED:
					Toast.makeText(getApplicationContext(), 
							"FAIL: OPEN_VIDEO", Toast.LENGTH_LONG).show();
					show_error_conex();
					break;
			}
		}
	};
	
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int STORAGE_PERMISSION_REQUEST = 1;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_camera_viewer);
		
		// Portrait stays locked until a connection succeeds and initCamController allows rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		LayoutInflater
		.from(this)
		.inflate(R.layout.custom_title, (LinearLayout) findViewById(R.id.header));
		
		TextView tv_title = (TextView) findViewById(R.id.textTitle);
		tv_title.setText(R.string.sensor_camera);
		
		// Must be set before the HDcamConnect below, which takes the application.
		mApplication = (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler(this);
		
        hdcam = new HDcamConnect(mApplication);
		
        
        // The launching intent must carry the camera under "Camera"; setCam, updateUI and the
        // toggle tasks dereference it.
        mCamera = (Camera) getIntent().getSerializableExtra("Camera");
        
		mVideoSurfaceView = (VideoSurfaceView) findViewById(R.id.live_surface_view);
		
		
		snapshotButton = (ImageButton) findViewById(R.id.btn_snapshot);
		snapshotButton2 = (ImageButton) findViewById(R.id.btn_snapshot2);
		
		toggleSecurityButton = (Button) findViewById(R.id.btn_togglesecurity);
		
		mSegState = (ImageView) findViewById(R.id.iv_segstate);
		
		mState = (TextView) findViewById(R.id.tv_state);
		
		ll_options = (LinearLayout) findViewById(R.id.ll_options);
		
		//SET VIDEO SIZES
		DisplayMetrics dmetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dmetrics);
        // The surface starts at full screen width with a 16:9 height, e.g. width 1080 gives 1080 ×
        // 9 / 16 = 607 after integer division.
        mVideoSurfaceView.getLayoutParams().width = dmetrics.widthPixels;
        mVideoSurfaceView.getLayoutParams().height = 
				dmetrics.widthPixels*9/16;
        // Hidden in portrait; the orientation poll shows it in landscape.
        snapshotButton2.setVisibility(View.GONE);
		
        init_SystemUiVisibility = 
  				getWindow().getDecorView().getSystemUiVisibility();
		
		//Since all the UI elements are configured, 
		//we update the UI with the camera state.
		updateUI();
		
		setButtons();
        
        // onTouchEvent feeds this detector only for two-pointer events.
        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        
    }
    
    @Override
    protected void onResume(){
    	// Cleared before setCam so the new connection thread doesn't release its own link. A
    	// reconnect happens on every resume because onPause released the previous link.
    	mPaused = false;
    	setCam();
    	super.onResume();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		
		// One finger pans. Any other pointer count cancels the drag, and exactly two fingers go to
		// the pinch detector.
		if(ev.getPointerCount() == 1){
			    switch (action) {
			    case MotionEvent.ACTION_DOWN: {
			        final int pointerIndex = ev.getActionIndex();
			        final float x = ev.getX(pointerIndex);
			        final float y = ev.getY(pointerIndex);

			        // Remember where we started (for dragging)
			        mLastTouchX = x;
			        mLastTouchY = y;
			        // Save the ID of this pointer (for dragging)
			        mActivePointerId = ev.getPointerId(0);
			        break;
			    }
		
			    case MotionEvent.ACTION_MOVE: {
			        // Find the index of the active pointer and fetch its position
			    	if(mActivePointerId == -1){
			    		// Reached after ACTION_UP, ACTION_CANCEL or a multi-finger event reset the
			    		// id, so dragging resumes only after a fresh ACTION_DOWN.
			    		break;
			    	}
			        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
			        	        
			        final float x = ev.getX(pointerIndex);
			        final float y = ev.getY(pointerIndex);
		
			        // Calculate the distance moved
			        final float dx = x - mLastTouchX;
			        final float dy = y - mLastTouchY;
		
			        // Dividing by the zoom keeps the offset in unzoomed units so the picture
			        // follows the finger: a 60 pixel move at zoom 2 shifts the offset by 30.
			        mPosX += dx/mScaleFactor;
			        mPosY += dy/mScaleFactor;
			        
			        // Remember this touch position for the next move event
			        mLastTouchX = x;
			        mLastTouchY = y;
			        break;
			    }
		
			    case MotionEvent.ACTION_UP: {
			        mActivePointerId = INVALID_POINTER_ID;
			        break;
			    }
		
			    case MotionEvent.ACTION_CANCEL: {
			        mActivePointerId = INVALID_POINTER_ID;
			        break;
			    }
		
			    case MotionEvent.ACTION_POINTER_UP: {
			        final int pointerIndex = ev.getActionIndex();
			        final int pointerId = ev.getPointerId(pointerIndex);
			        if (pointerId == mActivePointerId) {
			            // This was our active pointer going up. Choose a new
			            // active pointer and adjust accordingly.
			            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			            mLastTouchX = ev.getX(newPointerIndex);
			            mLastTouchY = ev.getY(newPointerIndex);
			            mActivePointerId = ev.getPointerId(newPointerIndex);
			        }
			        break;
			    }
			}
		}
		else{
			
			// Leaving multi-touch needs a new ACTION_DOWN before dragging resumes, since moves
			// with an invalid id are skipped.
			mActivePointerId = INVALID_POINTER_ID;
			
			if(ev.getPointerCount() == 2){
				mScaleDetector.onTouchEvent(ev);
			}
			
			
		}
		// Applied after every event, including events that changed nothing.
		updateVideoParams();
		mVideoSurfaceView.invalidate();
	    return true;
	}
	
	
	
	/**
	 * Starts the orientation poll after a successful connection. Every 50 ms on the main thread,
	 * it re-lays out the view when the configuration orientation changes. Portrait shows the
	 * header and options with a 16:9 video; landscape hides them, goes immersive and fills the
	 * screen. It unlocks rotation, and the poll itself locks portrait again and stops once
	 * LOGIN_STATE is no longer 0.
	 */
	void initCamController(){
		
		last_orientation = Configuration.ORIENTATION_UNDEFINED;
		Runnable r_cam = new Runnable(){
			public void run() {

				// Set by finishSDKtasks on pause; returning without reposting ends the poll.
				if(cam_controller_stop){
					return;
				}
				
				// Login lost: the container is collapsed to wrap its content, portrait is locked
				// and polling stops without rescheduling.
				if(LOGIN_STATE != 0){
					
					RelativeLayout rl = (RelativeLayout) findViewById(
							R.id.rl_camera);					
					rl.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, 
									ViewGroup.LayoutParams.WRAP_CONTENT));
					
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
					return;
				}				
				
				int _current_orientation = 
									getResources().getConfiguration().orientation;
				
				// Only a change triggers layout work; with -1 stored, the next tick always
				// differs, so the layout is redone.
				if(_current_orientation != last_orientation){	
					
					final View view = getWindow().getDecorView();
					
					if(_current_orientation == Configuration.ORIENTATION_PORTRAIT){
						
						setTheme(R.style.MyTheme);
						ll_options.setVisibility(View.VISIBLE);
						// Restores the flags saved in onCreate, undoing the landscape immersive
						// mode.
						view.setSystemUiVisibility(init_SystemUiVisibility);
						
						DisplayMetrics dmetrics = new DisplayMetrics();
				        getWindowManager().getDefaultDisplay().getMetrics(dmetrics);
				        
				        RelativeLayout rl = (RelativeLayout) findViewById(
				        					R.id.rl_camera);
				        
						ViewGroup.LayoutParams lp = rl.getLayoutParams();
						lp.width = dmetrics.widthPixels;
						// Same 16:9 sizing as in onCreate.
						lp.height = dmetrics.widthPixels*9/16;
						rl.setLayoutParams(lp);
				        
						// The surface takes the container's current width and height.
						ViewGroup.LayoutParams lp2 = new RelativeLayout.LayoutParams(rl.getWidth(), rl.getHeight());
						mVideoSurfaceView.setLayoutParams(lp2);	
						
						snapshotButton2.setVisibility(View.GONE);
						
						last_orientation = _current_orientation;
						
						findViewById(R.id.header).setVisibility(View.VISIBLE);
						
					}
					
					else{
				        
						// -1 means the landscape layout is being applied again
						if (last_orientation != -1){
							
							// The header, options and immersive flags are applied once per
							// rotation; a -1 retry only redoes the sizes below.
							findViewById(R.id.header).setVisibility(View.GONE);
							
							ll_options.setVisibility(View.GONE);
							
					        snapshotButton2.setVisibility(View.VISIBLE);
					        
							// Set the imersive mode
												
							int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
							
							// Before Jelly Bean only the navigation bar is hidden; from Jelly Bean
							// the layout also extends under the hidden bars and the status bar is
							// hidden.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							    flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_FULLSCREEN; 
							}
							
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							    // From KitKat the immersive flag keeps touches from bringing the
							    // hidden navigation bar back.
							    flags |= View.SYSTEM_UI_FLAG_IMMERSIVE; 
							}
							view.setSystemUiVisibility(flags);
							
						}
						
				        
			            DisplayMetrics metrics = new DisplayMetrics();
			            getWindowManager().getDefaultDisplay().getMetrics(metrics);                
			            
			            // Places the landscape button 30 px from the right edge and 10 px from the
			            // bottom. On a 1920×1080 screen with a 120 px button, it lands at x 1770,
			            // y 950.
			            snapshotButton2.setX(metrics.widthPixels - 
			            							snapshotButton2.getWidth() - 30);
			            snapshotButton2.setY(metrics.heightPixels - 
		       				snapshotButton2.getHeight() - 10);			            
			            
			            RelativeLayout rl = (RelativeLayout) findViewById(
			            				R.id.rl_camera);
			            
			            // In landscape the container and the surface fill the whole display.
			            rl.setLayoutParams(new LinearLayout.LayoutParams(
			            			metrics.widthPixels, 
			            			metrics.heightPixels));			            
			            
				    			            
				        ViewGroup.LayoutParams lp = mVideoSurfaceView.getLayoutParams();
						lp.width = metrics.widthPixels;
						lp.height = metrics.heightPixels;
						
						mVideoSurfaceView.setLayoutParams(lp);
						
						last_orientation = _current_orientation;
						
						// The layout has not taken the screen size yet, redo it on the next pass
						if((metrics.widthPixels != rl.getWidth()) ||
								(metrics.heightPixels != rl.getHeight())){
									last_orientation = -1;
						}
					}
					
					//Reset zoom
					mPosX = 0;
					mPosY = 0;
					mScaleFactor = 1;
					
					updateVideoParams();
				}
				// Reschedules itself only on this path; the early returns above end the poll.
				cam_controller_handler.postDelayed(this, 50);
			}
		};
		
		// Rotation is allowed only from here, once the video is open.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		cam_controller_stop = false;
		// The first tick sees last_orientation UNDEFINED and lays out for the current orientation.
		cam_controller_handler.postDelayed(r_cam, 50);
	}
	
	/**
	 * Wires the three buttons; called once from onCreate.
	 */
	void setButtons(){
		//Set the process for the snapshotButton.
		snapshotButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Forward to the take snapsot button
				snapshotButton.performClick();
			}
		});
		
		snapshotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks the connection object's own login state rather than LOGIN_STATE, and when
				// not logged in only refreshes the controls. Storage permission is resolved first,
				// and the save itself happens through a SAVESNAPSHOT message.
				if (hdcam.getCamLoginState() == 0) {					
					testStoragePermission();
				} else {
					updateUI();
				}
			}
		});
				
		//Security button
		toggleSecurityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//If the camera is connected and configured
				if(LOGIN_STATE == 0){
					// The password is asked only when the database setting requires it and it
					// hasn't been accepted yet in this activity instance. Once accepted, later
					// toggles go straight to toggleState.
					if (mApplication.getDbHelper()
							.requestPasswdInSecurityActivation()
							&& !securityPassOK) {
						askForSecurityPassword(/* firstAttempt = */true);
					} else {
						toggleState();
					}
				}
			}
		});
	}
	
	/**
	 * Connects on a new thread while a non-cancelable progress dialog covers the screen. A camera
	 * without a web version is reported as a video failure without a login attempt. After login,
	 * opening the video and checking mPaused run in a block synchronized on the activity, the lock
	 * onPause holds while releasing. A pause during connecting therefore either finds the link
	 * open or has it released here. UI results go through mHandler.
	 */
	private void setCam() {
		
		final ProgressDialog dialog = new ProgressDialog(this, 
				R.style.MyDialogTheme);
		
		dialog.setMessage(getString(R.string.progress_connecting_with_camera));
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		dialog.show();
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				if (mCamera.getWebVersion() != null) {
					// Blocking login where 0 means linked; the value is kept in LOGIN_STATE for
					// updateUI and the button checks.
					LOGIN_STATE = hdcam.linkToCam(mCamera);

					if (LOGIN_STATE != 0) {
						//Connection failed
						Message msg = mHandler.obtainMessage(LOGIN_FAILED);
						msg.arg1 = LOGIN_STATE;
						
						mHandler.sendMessage(msg);
						
					} else {
						// The result is stored in the shared Global state; 0 means the video
						// stream opened.
						Global.OPEN_VIDEO_STATE = hdcam.setHDcam_openVideo(0);
						synchronized (HDCameraViewer.this) {
							if (mPaused) {
								// The activity was left while connecting, so the link is closed again.
								hdcam.releaseLink();
							} else if (Global.OPEN_VIDEO_STATE == 0) {
								// Inform the thread that it must receive data.
								// Data starts to being read from now.
								Global.isReceiveData = true;

								mVideoSurfaceView.setHDCamConection(hdcam);
								mVideoSurfaceView.startDraw();
							
								// Called from this worker thread, but its poll runs through the
								// main-thread handler.
								initCamController();
							
								Message msg = mHandler.obtainMessage(OPEN_VIDEO_OK);
								mHandler.sendMessage(msg);
							} else {
								//OPEN Video failed
								Message msg = mHandler.obtainMessage(OPEN_VIDEO_FAILED);
								mHandler.sendMessage(msg);
							}
						}
						
						if(save_snapshot){
							save_snapshot = false;
							// A snapshot requested before the reconnect, after storage permission
							// was granted, is taken now; mInHandler moves it onto the main thread.
							mInHandler.sendEmptyMessage(SAVESNAPSHOT);
						}						
					}
					// Also cleared after failed logins, so a pending request doesn't carry over to
					// a later connection.
					save_snapshot = false;
				}else{
					//OPEN Video failed
					Message msg = mHandler.obtainMessage(OPEN_VIDEO_FAILED);
					mHandler.sendMessage(msg);
				}
				try{
					// If the dialog's window is already detached, dismiss throws
					// IllegalArgumentException, which is only logged.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}catch (IllegalArgumentException e) {
					Log.e(LOG_TAG, "setCam ", e);
				}
				
			}
		});
		thread.start();
	}
		
		/**
		 * Retry dialog after a failed login or video open. Yes runs setCam again; No locks
		 * portrait and leaves as if Back were pressed. The themed builder is used from Lollipop
		 * on.
		 */
		private void show_error_conex() {
			final AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
			} else {
				builder = new AlertDialog.Builder(this);
			}

			builder.setTitle(R.string.camera_no_conex_title)
					.setMessage(R.string.camera_no_conex_body)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Action for 'Yes' Button
									setCam();

								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Action for 'NO' Button
									HDCameraViewer.this
											.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

									onBackPressed();

								}
							})
					.setIcon(android.R.drawable.ic_dialog_alert).show();


		}
		
		/**
		 * Lets worker threads show a toast by posting it to the UI thread.
		 */
		private void showToast(final String message){
			this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(HDCameraViewer.this.getApplicationContext(), 
							message, Toast.LENGTH_LONG).show();
				}
			});
		}
			
		/**
		 * Runs on the main thread through SAVESNAPSHOT. Both snapshot buttons are disabled and
		 * drawn pressed until the worker thread ends, so clicks can't start another save while
		 * snapData is being filled.
		 */
		private void saveSnapShot(){

			snapshotButton.setEnabled(false);
			snapshotButton2.setEnabled(false);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){				
				snapshotButton.setBackground(HDCameraViewer.this.getResources().
						getDrawable(R.drawable.boton_medium_pressed));
				snapshotButton2.setBackground(HDCameraViewer.this.getResources().
						getDrawable(R.drawable.boton_medium_pressed));
			}
			
			new Thread() {
				
				public void run() {

					try {
						
						// The flag is set before the call, so a failing configuration call isn't
						// retried on later snapshots.
						if (!cam_configured) {
							cam_configured = true;
							hdcam.setHDcam_NexhoValues();
						}
							
						
						// Fills snapData with at most dataLen bytes. Only a return value of 1
						// leads to a file; any other value ends without a message, and the buttons
						// are re-enabled.
						int resp2 = hdcam.getFromHDcam_snapshot(snapData, dataLen);					
						
						if (resp2 == 1) {
							
							// The folder is named after the app name string at the root of
							// external storage, which is why WRITE_EXTERNAL_STORAGE is checked
							// first.
							String path = 
									Environment.getExternalStorageDirectory().toString()+"/"+HDCameraViewer.this.getString(R.string.app_name);
							
							Log.d("HDCameraViewer", "La captura se guardará en: "+path);
							
							File folder = new File(path);
							boolean success = folder.mkdirs();
							
							if (!success){
								Log.e("HDCameraViewer", "La carpeta donde se guardará ya existía o se ha producido un error al crearla");
							}					
							
							// The name is the filtered camera name followed by the current epoch
							// milliseconds, e.g. camera "Gate/2" at 123456 ms gives
							// "Gate2123456.jpg".
							File photo = new File(folder, getValidCameraName() + new Date().getTime() + ".jpg");
							
							Log.d("HDCameraViewer", "Nombre del archivo de la captura: "+photo);	
						
							FileOutputStream fos = null;
						    try {
						        fos = new FileOutputStream(photo);
						        try {
						            fos.write(snapData);						            

						        } catch (IOException e) {
						        	showToast(HDCameraViewer.this.getString(R.string.camera_snapshot_error));
						        	Log.e("HDCameraViewer", "Error creando el archivo");
						            e.printStackTrace();
						        }
						    } catch (FileNotFoundException e) {
						    	showToast(HDCameraViewer.this.getString(R.string.camera_snapshot_error));
						    	Log.e("HDCameraViewer", "Archivo no encontrado");
						        e.printStackTrace();
						    } finally {
						        try {
						            // Close, success toast and gallery registration share one try,
						            // so an exception in any of them shows the error toast.
						            fos.close();
						            showToast(HDCameraViewer.this.getString(R.string.camera_snapshot_stored));		
									//Añadir la foto a la galería
									MediaStore.Images.Media.insertImage(getContentResolver(), 
												photo.getAbsolutePath(), photo.getName(), photo.getName());						
						        } catch (Exception e) {
						        	showToast(HDCameraViewer.this.getString(R.string.camera_snapshot_error));
						        	Log.e("HDCameraViewer", "Error al cerrar el archivo");
						            e.printStackTrace();
						        }
						    }						    
						}
					} catch (Exception e) {
						e.printStackTrace();

					} 
					finally{
						
						// The finally block re-enables both buttons on every path, exceptions
						// included.
						HDCameraViewer.this.runOnUiThread(
							new Runnable() {
								
								@Override
								public void run() {
									snapshotButton.setEnabled(true);
									snapshotButton2.setEnabled(true);
									
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){	
										
										snapshotButton.setBackground(HDCameraViewer.this.getResources().
												getDrawable(R.drawable.boton_medium_nopressed));
										
										snapshotButton2.setBackground(HDCameraViewer.this.getResources().
												getDrawable(R.drawable.boton_medium_nopressed));
									}
								}
							});

					}

				}
			}.start();
		}
		
		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, 
				@NonNull int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			Log.d(LOG_TAG, "se ha llegado a la comprobación del resultado de la solicitud de permiso");
			// Only the storage request is handled here; a denial shows a toast and leaves no
			// snapshot pending.
			if (requestCode == STORAGE_PERMISSION_REQUEST) {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	// Permission was granted, the snapshot is taken once the camera is set again.
	                Log.d(LOG_TAG, "Se acaba de aceptar la petición de permisos");	                
	                save_snapshot = true;
	            } else {	                
	                Toast.makeText(getApplicationContext(), R.string.no_storage_permission, 
	                        Toast.LENGTH_LONG).show();
	                Log.d(LOG_TAG, "No se ha aceptado la petición de permisos");
	            }
	        }
		}
		
		/**
		 * Entry point for a snapshot. Before Android M, or when write access is already granted,
		 * it sends SAVESNAPSHOT at once. Otherwise it requests the permission, and the answer
		 * arrives in onRequestPermissionsResult.
		 */
		private void testStoragePermission() {
			// Here, we must test the input to see if the app has permissions or not for writing in the shared storage
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				//For versions below Android M, no dangerous permissions are solicited because these permissions 
				//were granted to the application installation
				Log.d(LOG_TAG, "No es necesario solicitar el permiso. Ya se solicitó durante la instalación de la app.");			
				mInHandler.sendEmptyMessage(SAVESNAPSHOT);
					            
	        } else if (ContextCompat.checkSelfPermission(this, 
	        		Manifest.permission.WRITE_EXTERNAL_STORAGE) 
					!= PackageManager.PERMISSION_GRANTED) {
	            // Should we show an explanation?	
	            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            	
	            	Log.d(LOG_TAG, "Mostrando informacion y solicitando el permiso");	                
	                ActivityCompat.requestPermissions(this, 
	                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
	                        STORAGE_PERMISSION_REQUEST);
	            } else {	            	
	            	Log.d(LOG_TAG, "Solicitando el permiso sin mostrar información");	                
	            	ActivityCompat.requestPermissions(this, 
	                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
	                        STORAGE_PERMISSION_REQUEST);
	            }
	        } else {
	        	Log.d(LOG_TAG, "El permiso para acceder al almacenaje ya estaba concedido");
	        	mInHandler.sendEmptyMessage(SAVESNAPSHOT);
	        }          
		}	

	/**
	 * The application, which gives access to the connection and the database.
	 */
	private NexhoApplication mApplication;
	
	/**
	 * Updates the GUI with the camera login and alarm state.
	 */
	public void updateUI() {
		// Also called at the end of onCreate while LOGIN_STATE is still -3, so the controls start
		// disabled with the status text shown until a login succeeds.
		switch (LOGIN_STATE) {
		case 0:			

			snapshotButton.setEnabled(true);

			toggleSecurityButton.setEnabled(true);

			mState.setVisibility(View.INVISIBLE);
			break;
		default:
			snapshotButton.setEnabled(false);
			toggleSecurityButton.setEnabled(false);

			mState.setVisibility(View.VISIBLE);
			break;
		}

		// State 1 means the alarm is on, so the button offers deactivation. ToggleStateTask
		// updates mCamera's state before it sends message 13, which triggers this refresh.
		if (mCamera.getState() == 1) {
			toggleSecurityButton.setText(R.string.deactivate);
			mSegState.setVisibility(View.VISIBLE);
		} else {
			toggleSecurityButton.setText(R.string.activate);
			mSegState.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Toggles the state of the Camera, starting the first phase of the
	 * state change task.
	 */
	private void toggleState() {		
		// Picks the opposite of the current state: 1 becomes 0, any other value becomes 1. It then
		// starts phase 40, and the chosen state stays in toggleNewState for the later phases.
		msgActivation = getString(R.string.progress_setting_camera);
		
		if (mCamera.getState() == 1) {
			toggleNewState = 0;
		} else {
			toggleNewState = 1;
		}	

		// The second argument is the phase number. The task returns it on success, and
		// handleMessage uses it to start the next phase.
		new ToggleStateTask().execute(toggleNewState, 40);
	}
	
	/**
	 * Handles the messages sent to the activity's handler.
	 * 
	 * @param message
	 */
	private void handleMessage(Message message) {
		// Runs on the main thread through IncomingHandler. SAVESNAPSHOT saves, 13 refreshes the
		// controls, 0 shows the dialog id in obj, 19 asks for the password again with the
		// wrong-password title, and 20 goes on to the toggle. 40 and 41 start the next toggle
		// phase; phase 42's result has no case, so the chain ends there.
		try {
			switch(message.what){
				case SAVESNAPSHOT:
					saveSnapShot();
					break;
				case 13: //Call update the state of the camera module in the UI.
					updateUI();
					break;
				case 0:
					// obj must be an Integer dialog id; a String obj makes this cast throw
					// ClassCastException, which is handled below as error text.
					showDialog((Integer)message.obj);
					break;
				case 19:
					askForSecurityPassword(false);
					break;
				case 20:
					toggleState();
					break;
				case 40:
					//New state of the module was correctly set
					msgActivation = getString(R.string.progress_setting_camera);
					new ToggleStateTask().execute(toggleNewState, 41);
					break;
				case 41:
					//New state of the module in other cameras in the zone was correctly set
					msgActivation = getString(R.string.pwd_activation_security);
					
					int delay = 0;
					if(toggleNewState == 1){
						// Waits 100 ms before the last phase when activating and not at all when
						// deactivating.
						delay = 100;
					}
					
					// Created here on the main thread, so the delayed task also starts from the
					// main thread.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						   @Override
						   public void run() {
							   new ToggleStateTask().execute(toggleNewState, 42);
						   }
					}, delay);							
					break;
			}
		} catch (ClassCastException e1) {
			//Must have been passed a message of type String containing an error message
			String message1 = (String) message.obj;
			if (message1 != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton(this.getString(R.string.ok_alertbox),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				// For a String obj, arg1 picks the body: 1 gives the camera connection failure
				// text, 2 the connection error text. Other values show a dialog with only the OK
				// button.
				switch (message.arg1) {
				case 1:
					builder.setTitle(message1);
					builder.setMessage(R.string.impossible_conn_camera_msg);
					break;
				case 2:
					builder.setTitle(message1);
					builder.setMessage(R.string.camera_conn_error_msg);
					break;
				}
				try {
					builder.show();
				} catch (WindowManager.BadTokenException e2) {
				}
			}
		}
	}

	/**
	 * Shows an AlertDialog with a edit text in which the user will type
	 * the security password.
	 * The password is checked when the user clicks the positive button.
	 * 
	 * @param firstAttempt
	 *            Indicates if this is the first time the password is required
	 *            or it has been asked. In the last case, the title is turned
	 *            into a message indicating the wrong password.
	 */
	private void askForSecurityPassword(boolean firstAttempt) {				
		//Ask for the security password
		final EditText editText = new EditText(this);
		// Input is digits only and shown masked.
		editText.setTransformationMethod(PasswordTransformationMethod
				.getInstance()); // show the typing as *
		editText.setKeyListener(new DigitsKeyListener()); // only numeric
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		// Back and outside taps don't close the dialog; only its buttons do.
		builder.setCancelable(false);
		if (firstAttempt) {
			builder.setTitle(R.string.security_pwd);
		} else {
			//Wrong password message
			builder.setTitle(R.string.wrong_pwd);
		}
		builder.setView(editText);
		builder.setNegativeButton(R.string.cancel_alertbox,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
		builder.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						InputMethodManager imm = (InputMethodManager) 
								getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								editText.getApplicationWindowToken(), 
								InputMethodManager.HIDE_NOT_ALWAYS);
						
						//Take the security password number				
						String pin = editText.getText().toString();
						// Builds the command from the PIN digits separated by commas. PIN 1234
						// gives "OPKT1,2,3,4/" (12 characters), while a 3-digit PIN gives 10
						// characters and fails CheckSecurityPass's minimum length of 11.
						char[] pinArray = pin.toCharArray();
						
						String command = "OPKT";
						for (int i = 0; i < pinArray.length; i++) {
							if (i == 0) {
								command += pinArray[0];
							} else {
								command += "," + pinArray[i];
							}
						}
						command += "/";
						
						//Send to check the password
						new CheckSecurityPass().execute(command);
					}
				});
		try {
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}
	
	/**
	 * Builds the alert for each dialog id passed to showDialog, each with only an OK button that
	 * closes it. While finishing, or for an unknown id, the base implementation's result is
	 * returned. The managed-dialog API keeps each built dialog per id and reuses it on later
	 * showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		try{
			if (!isFinishing()){
				switch (id) {
					case DIALOG_NEXHONT_NO_CONNECTION:
						return new AlertDialog.Builder(this, R.style.MyDialogTheme)
								.setCancelable(true)
								.setTitle(R.string.impossible_conn)
								.setMessage(R.string.check_conn)
								.setPositiveButton(R.string.ok_alertbox,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												//Cancel
											}
										}).create();
					case DIALOG_OPER:
						return new AlertDialog.Builder(this, R.style.MyDialogTheme)
								.setCancelable(true)
								.setMessage(R.string.op_err)
								.setPositiveButton(R.string.ok_alertbox,
					new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int which) {
								//Cancel
					       }
					    }).create();
					case DIALOG_COMMAND_ERROR:
						return new AlertDialog.Builder(this, R.style.MyDialogTheme)
						.setCancelable(true)
						.setTitle(R.string.command_error_title)
						.setMessage(R.string.command_error_msg)
						.setPositiveButton(R.string.ok_alertbox,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										//Cancel
									}
								}).create();
					case DIALOG_CAMERA_ERROR:
						return new AlertDialog.Builder(this, R.style.MyDialogTheme)
							.setCancelable(true)
							.setTitle(R.string.camera_conn_error_title)
							.setMessage(R.string.camera_conn_error_msg)
							.setPositiveButton(R.string.ok_alertbox,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
										int which) {
											//Cancel
										}
									}).create();
					case DIALOG_NO_CONNECTION:
						return new AlertDialog.Builder(this, R.style.MyDialogTheme)
						.setCancelable(true)
						.setTitle(R.string.impossible_conn)
						.setMessage(R.string.check_conn)
						.setPositiveButton(R.string.ok_alertbox,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										//Cancel
									}
								}).create();					
					case DIALOG_NO_CONNECTION_WITH_CAMERA:
						return new AlertDialog.Builder(this, R.style.MyDialogTheme)
						.setCancelable(true)
						.setTitle(R.string.impossible_conn_camera_title)
						.setMessage(R.string.impossible_conn_camera_msg)
						.setPositiveButton(R.string.ok_alertbox,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										//Cancel
									}
								}).create();
				}
			}
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Sends the OPKT message to the gateway with the password and waits for the
	 * confirmation.
	 * 
	 */
	private class CheckSecurityPass extends AsyncTask<String, Integer, Integer> {

		/**
		 * Created with the task on the UI thread, shown in onPreExecute and dismissed in
		 * onPostExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(HDCameraViewer.this, 
				R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			
			dialog.setMessage(getString(
					R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			
			String command = params[0];
			// Conexion con el modulo
			// if pin < 4, the message is not sent
			if (command.length() < 11) {
				Log.d(LOG_TAG, "Longitud OPKT no válida -- Pedir de nuevo");
				
				// 19 makes handleMessage ask again with the wrong-password title, without
				// contacting the gateway.
				return 19;
			}		
			
			// Blocking request and response over the application's shared connection; a null
			// response is treated as no connection.
			String response = mApplication.getConnection()
					.sendDataAndRcvResp(
							command,
							5,
							5000);
			
			if (response == null) {
				securityPassOK = false;
				
				// onProgressUpdate shows the dialog on the UI thread; returning null then ends the
				// flow with no handler message.
				publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
				
				return null;
			} else {
				// Process the received packet
				Constants.ServerRespCode respCode = DirectMessage
						.getRespCode(response);
				
				// OPOK accepts the password and returns 20 to continue into toggleState; OPER
				// returns 19 to ask again. Any other reply shows the command error dialog and ends
				// the flow. securityPassOK is written here on the worker thread and read on the UI
				// thread by the security button.
				switch (respCode) {
				case OPOK:
					securityPassOK = true;
					return 20;
				case OPER:
					securityPassOK = false;				
					return 19;
				default:
					securityPassOK = false;
					Log.d(LOG_TAG,
							"Comando recibido desconocido o ilógico");
					
					publishProgress(DIALOG_COMMAND_ERROR);
				
					break;
				}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... value) {        
			HDCameraViewer.this.showDialog(value[0]);
			super.onProgressUpdate(value);
		}
		
		@Override
		protected void onPostExecute(Integer respCode) {
			try{
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CheckSecurityPass", e);
			}
			
			if (respCode != null) {
				// Passes the result code to handleMessage; null ends the flow.
				mInHandler.sendEmptyMessage(respCode);
			}
			
			super.onPostExecute(respCode);
		}
	}
	
	/**
	 * Runs one phase of the alarm toggle, with the target state and the phase as parameters. Phase
	 * 40 sets this camera, 41 sets the other cameras of its zone, and any other phase reconfigures
	 * the gateway's modules. Phases 40 and 41 return their own number on success so handleMessage
	 * starts the next one, and null after an error dialog so the chain stops. The last phase
	 * returns 42.
	 */
	private class ToggleStateTask extends AsyncTask<Integer, Integer, Integer> {

		private ProgressDialog dialog = new ProgressDialog(HDCameraViewer.this, 
				R.style.MyDialogTheme);
				
		@Override
		protected void onPreExecute() {			
			dialog.setMessage(msgActivation);
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			Integer newState = params[0];
			int phase = params[1];
			
			// Any value other than 1 is treated as 0.
			if(newState == 1){
				newState = 1;
			}
			else{
				newState = 0;
			}
			
			switch(phase){
				case 40:				
					//Enviar comando al módulo para que active ese estado
					//Set camera mode first
					int resp1;
					
					//Check if we are logged in the camera
					if (hdcam.getCamLoginState() == 0) {
						//Set the intefered state
						resp1 = hdcam.setHDcam_motionDetectState(newState);
						
						// On success both the database row and the in-memory camera are updated,
						// so updateUI (message 13) and the later phases see the new state.
						if (resp1 == 1) {

							// Update database
							ContentValues values = new ContentValues();
							values.put("alarmActivated", newState);
							mApplication.getDbHelper().update(mCamera, values);
							
							// Change cameras inner state
							mCamera.setState(newState);
							
							mInHandler.sendEmptyMessage(13);
							return 40;
						} else {
							publishProgress(DIALOG_CAMERA_ERROR);
							return null;
						}
					} else {
						// Not logged in: the chain stops with the no-connection-to-camera dialog.
						publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
						return null;
					}
				case 41:			
					//Retrieve all the Cameras from this Zone in the DB
					List<Camera> allCams = mApplication.getDbHelper()
							.getCameraByZone(
									mCamera
											.getAssociatedZone()
											.getCode());
					
					//Send activation or deactivation to every CAM
					HDcamConnect netm = new HDcamConnect(mApplication);
					
					// A separate connection object links to each zone camera in turn, so the live
					// link in hdcam stays open. The first failure shows an error, releases that
					// link and returns null, which leaves later cameras unchanged. mCamera is
					// skipped because phase 40 already set it.
					for (Camera cam : allCams) {
						if (!cam.equals(mCamera)) {
							netm.linkToCam(cam);
							if (netm.getCamLoginState() == 0) {
								//Set the intefered state
								int respNHinner;
								respNHinner = netm
										.setHDcam_motionDetectState(newState);
								
								if (respNHinner == 1) {
	
									// Update database
									ContentValues values = 
											new ContentValues();
									values.put("alarmActivated", 
											newState);
									
									mApplication.getDbHelper().update(
											cam, values);
									
									// Change camera inner state
									cam.setState(newState);
									
									mInHandler.sendEmptyMessage(13);
									
									netm.releaseLink();
								
								} else {
									//Error msg
									publishProgress(DIALOG_CAMERA_ERROR);
									
									netm.releaseLink();
									
									return null;
								}
							} else {
								//Error msg
								publishProgress(DIALOG_CAMERA_ERROR);
								
								netm.releaseLink();
								
								return null;
							}						
						}
					}
					
					return 41;
				default:
					//Enviar comando al módulo fisico que esta en la base de datos local
					String readyCheckMsg = "OPS2/";
					
					String respReadyCheck = mApplication.getConnection().sendDataAndRcvResp(readyCheckMsg, 
							5, 5000);
					
					// No response shows the no-connection dialog; the phase still returns 42.
					if (respReadyCheck == null) {
						//Connection error
						this.publishProgress(DIALOG_NO_CONNECTION);
					} else {
						if (respReadyCheck.startsWith("OPOK,OPS2,")) {
							String[] respReadyCheckDes = respReadyCheck.split(",");
							// split drops trailing empty strings, so the reply "OPOK,OPS2," gives
							// exactly 2 fields and counts as an illogical reply. With extra
							// fields, the whole array goes to each sensor to find its memory
							// position.
							if (respReadyCheckDes.length == 2) {
								//Command received not logic
								publishProgress(DIALOG_OPER);
							} else {
								//We need to reconfigure the module
								hdcam.setHDcam_time();
						
								// Sensors are fetched with the fixed type argument 211 and the
								// camera's zone code.
								List<Sensor> allSensors = mApplication.getDbHelper().getSensors(211, 
										mCamera.getAssociatedZone().getCode());
								for (Sensor sensor : allSensors) {
									int pos = sensor.getMemoryPosition(respReadyCheckDes);

									String msg = null;
									
									// mCamera already holds the new state from phase 40, so
									// activating sends value 2 and deactivating sends value 1.
									// Example: position 3 while activating gives "OPMW3,2/".
									if (mCamera.getState() != 1) {
										msg = "OPMW" + String.valueOf(pos) + 
												"," + String.valueOf(1) + 
												"/";
									} else {
										msg = "OPMW" + String.valueOf(pos) + "," +
												String.valueOf(2) + "/";
									}
								
									String sendResp = mApplication.getConnection().sendDataAndRcvResp(msg,
											 5, 5000);
									
									if (sendResp == null) {
										//Connection error
										this.publishProgress(DIALOG_NO_CONNECTION);
										// Leaves the sensor loop, so the remaining sensors get no
										// message.
										break;
									} else {
										Constants.ServerRespCode respCode = DirectMessage.getRespCode(sendResp);
										
										ContentValues values = new ContentValues();
										switch(respCode){
										case OPOK:									
											// On OPOK, every SecurityModule row with this sensor's
											// type and zone gets state 2 or 1, read back from the
											// message suffix.
											String whereA = "moduleType=" + sensor.getType() + 
													" AND associatedZone=" +
													sensor.getAssociatedZone().getCode();
											
											if (msg.endsWith("2/")) {
												values.clear();
												values.put("state", 2);
												mApplication.getDb().update("SecurityModule", 
														values, whereA, null);
											} else {
												values.clear();
												values.put("state", 1);
												mApplication.getDb().update("SecurityModule", 
														values, whereA, null);
											}
											break;														
										default:
											Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
											// 3 is DIALOG_COMMAND_ERROR; the loop goes on with the
											// next sensor.
											publishProgress(3);															
										break;
										}
									}
								}										
							}
						} else {
							publishProgress(3);																				
						}
					}
					
					break;
			}
			// Reached only by the final phase, since phases 40 and 41 return inside the switch.
			return 42;
		}
		@Override
		protected void onProgressUpdate(Integer... value) {        
			HDCameraViewer.this.showDialog(value[0]);
			super.onProgressUpdate(value);
		}
		
		@Override
		protected void onPostExecute(Integer respCode) {
			try{
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ToggleStateTask", e);
			}
			
			if (respCode != null) {
				mInHandler.sendEmptyMessage(respCode);
			}
			
			super.onPostExecute(respCode);
		}	
	}
	
	/**
	 * Removes every character in forbiddenChars from the camera name so it can prefix a file name,
	 * e.g. "Gate/2" becomes "Gate2". A null name makes replace throw, and the catch turns that
	 * into an empty prefix.
	 */
	private String getValidCameraName(){
		String [] forbiddenChars = 
			{
			"|",
			"/",
			"\\",
			"?",
			"*",
			"<",
			"\"",
			":",
			">",
			"+",
			"[",
			"]",
			"'"
			};
		
		String camName = mCamera.getName();
		
		try{		
			//Remove all the forbidden characters
			for(String ch : forbiddenChars){
				camName = camName.replace(ch, "");
			}
		}
		catch(Exception e){
			camName = "";
		}
		
		return camName;
	}
	
	@Override
	protected void onPause() {
		// Portrait is requested first, so the next resume starts in portrait until a new
		// connection allows rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Same lock as setCam's post-login block, so a connection finishing during the pause
		// either sees mPaused or has its link released by finishSDKtasks.
		synchronized (this) {
			mPaused = true;
			finishSDKtasks();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	/**
	 * Stops the orientation poll at its next tick, stops surface drawing and releases hdcam's
	 * link; setCam in onResume creates a new link.
	 */
	public void finishSDKtasks(){
		
		cam_controller_stop = true;
		
		mVideoSurfaceView.stopDraw();
		hdcam.releaseLink();		
	}
	
}
