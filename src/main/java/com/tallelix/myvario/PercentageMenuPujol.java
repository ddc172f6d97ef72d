/*
 * Shows the zones passed in the launching intent as a list, plus one press-button image that
 * either sends a percentage order to the modules of every zone or queries their state. onCreate
 * reads the "zones" and "ModuleType" extras and wires the image to onTouch. A press samples the
 * colour of an overlay image at the touch point and records the percentage in mPercToSet, and the
 * release reads it to start OrderAsyncTask or MultipleQueryTask. Each task loops over the zones on
 * a worker thread, writes the alert's title and message, and returns a code. onPostExecute posts
 * that code to IncomingHandler, which passes it to handleMessage on the main thread to show the
 * alert.
 */
package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Favorite;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements View.OnTouchListener so the activity itself can be registered as the base image's
 * touch listener.
 */
public class PercentageMenuPujol extends ListActivity implements View.OnTouchListener {

    private static final String LOG_TAG = "PercentageMenuPujol";

    // Handler messages
    private final int UPDATE_ROOM_PERC = 1;
    /**
     * These codes are used as Message.what values, and OrderAsyncTask returns IMP_CONNECT for
     * onPostExecute to post.
     */
    private final int UPDATE_MOD_AND_ROOM_PERC = 2;
    private final int IMP_CONNECT = 3;
    private final int SHOW_ALERTBOX = 4;
    private final int QUERY_ERROR = 5;
    private final int ERROR = -1;

    private NexhoApplication mApplication = null;

    /**
     * Comes from the intent. Both tasks walk it in order, and ZoneAdapter displays the same list
     * instance.
     */
    private List<Zone> mZoneList;

    /**
     * Set to -1 when the extra is missing, which makes onCreate finish the activity.
     */
    private int mModuleType;

    private ZoneAdapter mAdapter;
    private ImageView mBaseImg;

    /**
     * Set from DirectMessage.percentageToCode on each release that sends an order, before the task
     * starts, and read later by handleMessage.
     */
    private int mCurrentInstructionValue; // Valor de la última instrucción enviada
    /**
     * Cleared the first time an UPDATE_ROOM_PERC message is handled.
     */
    private boolean mFirstQueryFlag = true;

    /**
     * Set to 100 when a press lands on the red area of the overlay and to -1 on any other press,
     * whose release then queries the modules instead of sending an order.
     */
    private int mPercToSet;

    // Incoming Handler
    private IncomingHandler mInHandler;

    // Alert dialog
    private AlertDialog.Builder mAlertBox;

    /**
     * Holds the message for the zone currently being sent by OrderAsyncTask. The ER branch reads
     * its module count and zone name for the alert text.
     */
    private DirectMessage mMessage;

    /**
     * Default constructor
     */
    public PercentageMenuPujol() {

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.action_percentage_menu_pujol);

        // The custom title layout can only be installed after the content view is set, and
        // textTitle is looked up in it on the next line.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        TextView textView = (TextView) findViewById(R.id.textTitle);
        textView.setText(R.string.motors);

        // Aplicación de Nexho
        mApplication = (NexhoApplication) getApplication();

        // Created on the main thread in onCreate, so messages posted from either task are handled
        // on that thread.
        mInHandler = new IncomingHandler(this);

        // Built before any task can run, because the tasks set its title and message before the
        // handler shows it.
        createAlertBox();

        // Obtener los parámetros pasados a la Activity
        Intent i = getIntent();

        //noinspection unchecked
        mZoneList = (List<Zone>) i.getSerializableExtra("zones");
        mModuleType = i.getIntExtra("ModuleType", -1);

        // Both extras are required. Without them there is nothing to list or send, so the activity
        // logs and finishes.
        if (mModuleType != -1 && mZoneList != null) {
            mBaseImg = (ImageView) findViewById(R.id.iv_pulsadorbase);
            if (mBaseImg != null) {
                mBaseImg.setOnTouchListener(this);
            }
            setButtonsActions();

            mAdapter = new ZoneAdapter(this, mZoneList);
            setListAdapter(mAdapter);
        }else {
            Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a return from the background, the whole task is restarted from MainActivity instead
        // of resuming this screen.
        if (MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();
            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################\n\n");
            startActivity(
                    Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent()));
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only logs the 1-based position; selecting a zone triggers no action.
        Log.d(LOG_TAG, "Pulsada la zona " + String.valueOf(position + 1));
    }

    private void setButtonsActions() {
    }

    /**
     * Crea la AlertBox
     */
    private void createAlertBox() {
        mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        // The OK button has an empty handler, so pressing it just dismisses the dialog.
        mAlertBox.setPositiveButton(R.string.ok_alertbox,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing
                    }
                });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();

        boolean res = false;
        int resource = -1;

        ImageView base_img = (ImageView) v.findViewById(R.id.iv_pulsadorbase);
        if (base_img == null)
            return res;

        // Tag
        Integer tag = (Integer) base_img.getTag();
        int old_resource = R.drawable.pulsadorbase;
        if (tag != null) {
            old_resource = tag;
        }
        //
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                res = true;
                resource = R.drawable.pulsadorbase;
                // Any press starts at -1, meaning no order. Only a red overlay pixel raises it to
                // 100.
                mPercToSet = -1;

                // Comprobar cuál es la parte de la base (izquierda/centro/derecha)
                int colorKey = getHotspotColor (R.id.iv_pulsadorbase_overlay,x, y);
                ColorTool ct = new ColorTool();
                // A pixel that ColorTool.closeMatch accepts as near Color.RED within tolerance 25
                // switches to the pressed drawable and arms a 100% order.
                if (ct.closeMatch(Color.RED,colorKey,25)) { // Subir -> Vacío
                    resource = R.drawable.pulsadorbase_down;
                    mPercToSet = 100;
                }
                break;
            case MotionEvent.ACTION_UP:
                res = true;
                resource = R.drawable.pulsadorbase;
                // For example, a press on the red area leaves 100 here, so the code for 100 is
                // stored and OrderAsyncTask(100) runs. A press elsewhere leaves -1, so
                // MultipleQueryTask runs instead.
                if (mPercToSet >= 0) {
                    mCurrentInstructionValue = DirectMessage.percentageToCode(mPercToSet, mModuleType);
                    new OrderAsyncTask().execute(mPercToSet);
                } else { // Didn't change (check modules state)
                    new MultipleQueryTask().execute();
                }
                break;

            default:
                break;
        }
        // Only down and up pick a drawable. The tag records the drawable id so the next touch can
        // read which image is showing.
        if (res && resource > 0) {
            base_img.setImageResource(resource);
            base_img.setTag(resource);
        }

        return res;
    }

    /**
     * Returns the ARGB value of the overlay pixel at (x, y), or 0 when the view or its bitmap is
     * missing. x and y must lie inside the bitmap, since Bitmap.getPixel throws
     * IllegalArgumentException otherwise.
     */
    public int getHotspotColor (int hotspotId, int x, int y) {
        ImageView img = (ImageView) findViewById (hotspotId);
        if (img == null) {
            Log.d("ImageAreasActivity", "Hot spot image not found");
            return 0;
        } else {
            // The drawing cache has to be enabled for getDrawingCache to return the rendered view.
            // It is turned off again once the bitmap has been created from it.
            img.setDrawingCacheEnabled(true);
            Bitmap hotspots = Bitmap.createBitmap (img.getDrawingCache());
            if (hotspots == null) {
                Log.d ("ImageAreasActivity", "Hot spot bitmap was not created");
                return 0;
            } else {
                img.setDrawingCacheEnabled(false);
                return hotspots.getPixel (x, y);
            }
        }
    }

    /**
     * Handler para la actualización de la UI
     */
    static class IncomingHandler extends Handler {
        /**
         * Held weakly so that queued messages do not keep a finished activity in memory. Messages
         * that arrive after it has been collected are dropped.
         */
        private final WeakReference<PercentageMenuPujol> mActivity;

        IncomingHandler(PercentageMenuPujol activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            PercentageMenuPujol activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * The three alert codes all show the same builder, with whatever title and message the last
     * task wrote into it. BadTokenException is caught because show() fails when the activity's
     * window is no longer valid.
     */
    private void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case UPDATE_ROOM_PERC:
                    if (mCurrentInstructionValue >= 0) {
                        String perc = DirectMessage.getValueToDisplayFromResp(mCurrentInstructionValue, mModuleType, 0);
                    }
                    mFirstQueryFlag = false;
                    break;

                case UPDATE_MOD_AND_ROOM_PERC:
                    String text = DirectMessage.getTextualInstruction(mModuleType, mCurrentInstructionValue, null);
                    break;

                case IMP_CONNECT:
                    mAlertBox.show();
                    break;

                case SHOW_ALERTBOX:
                    mAlertBox.show();
                    break;

                case QUERY_ERROR:
                    mAlertBox.show();
                    break;

                default:
                    break;

            }
        }catch (WindowManager.BadTokenException e) {
            Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
        }
    }

    private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {

        /**
         * Created when the task is constructed in onTouch on the main thread, which is what the
         * dialog constructor needs.
         */
        private ProgressDialog dialog = new ProgressDialog(PercentageMenuPujol.this, R.style.MyDialogTheme);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.sending_consignment));
            // Not cancelable, so the user cannot act on the screen until onPostExecute dismisses
            // it.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }


        @Override
        protected Integer doInBackground(Integer... params) {
            // Walks the zones in order and stops at the first hard failure. It returns 21 if a
            // zone has no modules and IMP_CONNECT on no reply or an unknown reply. It returns null
            // if every zone answered OK or ER, in which case onPostExecute posts nothing.
            int percentage = params[0];
            boolean firstZone = true;

            for (Zone currentZone: mZoneList) {

                int moduleCount = mApplication.getDbHelper().getNumberOfModules(mModuleType, currentZone.getCode());
                int actionS = percentage;

                if (moduleCount <= 0) {
                    Log.e(LOG_TAG, "Error en getNumberOfModules");
                    return 21;
                }

                // Runs once per order, before the first favourite is saved, however many zones the
                // order covers.
                if (firstZone) {
                    // Aumentar el ID del último favorito
                    Favorite.increaseFavID(mApplication.getDb(), mModuleType);
                    firstZone = false;
                }
                //Guardar el último pedido como Favorite
                if (mZoneList.size() < 2) {
                    Favorite.saveFavorite(mApplication.getDb(), mModuleType, percentage, false, currentZone.getCode());
                }else {
                    Favorite.saveFavorite(mApplication.getDb(), mModuleType, percentage, true, currentZone.getCode());
                }

                mMessage = new DirectMessage(moduleCount, currentZone, mModuleType, actionS);

                // Enviar el mensaje y esperar la respuesta
                String response = mApplication.getConnection().sendRFAndWaitResp(mMessage.getMessageString(), 14, 500);

                // A null reply means nothing was received. The remaining zones are skipped and the
                // alert text is set before the return.
                if (response == null) { // Nada recibido
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);
                    return IMP_CONNECT;
                } else {

                    // Response processing
                    String[] messageStringArray = response.split(",");

                    // Comprobar el tipo de mensaje recibido
                    switch (DirectMessage.getRespCode(response)) {

                        case OK:
                            break;

                        case ER:
                            // An ER reply does not stop the loop. It posts SHOW_ALERTBOX straight
                            // away and the next zone is still sent.
                            mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),
                                    (messageStringArray.length - 1), mMessage.getModuleCount(), mMessage.getZone().getName()));
                            mInHandler.sendEmptyMessage(SHOW_ALERTBOX);
                            break;

                        default:
                            Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                            mAlertBox.setTitle(R.string.command_error_title);
                            mAlertBox.setMessage(R.string.command_error_msg);
                            // An unexpected reply code aborts the remaining zones.
                            return IMP_CONNECT;
                    }// switch
                } // else
            }// for
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Comprobar si el resultado es nulo y sí hay que mostrar un diálogo
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }catch (IllegalArgumentException e){
                Log.e(LOG_TAG, "OrderAsyncTask: IllegalArgumentException");
            }
            if (result != null) {
                mInHandler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Envía consulta DIR del estado de un Módulo
     */
    private class MultipleQueryTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialog dialog = new ProgressDialog(PercentageMenuPujol.this, R.style.MyDialogTheme);

        /**
         * One slot per zone, allocated in onPreExecute and indexed in the same order that
         * doInBackground walks mZoneList.
         */
        private int values[];

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.checking));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();

            values = new int[mZoneList.size()];
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Log.i(LOG_TAG, "MultipleQueryTask.doInBackground()");

            // Starts at -1 so that the increment at the top of each pass gives index 0 for the
            // first zone.
            int zoneCount = -1;
            for (Zone currentZone: mZoneList) {
                zoneCount ++;

                int moduleCount = mApplication.getDbHelper().getNumberOfModules(mModuleType, currentZone.getCode());
                // The module count only decides whether the zone is queried at all. The query
                // itself is built with a count of 1.
                if (moduleCount <= 0) {
                    Log.e(LOG_TAG, "Error en getNumberOfModules");
                    return 21;
                }

                // Crear mensaje
                DirectMessage message = new DirectMessage(1, currentZone, mModuleType);
                message.createQueryMessage();

                String response = mApplication.getConnection().sendDataAndRcvResp(message.getMessageString(),
                        2, 5000);

                // A null reply aborts the remaining zones after setting the connection-error text.
                if (response == null) { // Nada recibido
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);
                    return 2;
                } else {

                    // Response processing
                    String[] messageStringArray = response.split(",");

                    // Comprobar el tipo de mensaje recibido
                    switch (DirectMessage.getRespCode(response)) {

                        case OK_PARAM:
                            values[zoneCount] = 0;
                            break;

                        case ER:
                            // An ER reply records 0 for the zone and lets the loop continue with
                            // the next one.
                            mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),
                                    (messageStringArray.length - 1), message.getModuleCount(), message.getZone().getName()));
                            mInHandler.sendEmptyMessage(0);
                            values[zoneCount] = 0;
                            break;

                        default:
                            // An unexpected reply code aborts the remaining zones.
                            Log.i(LOG_TAG, "Comando recibido desconocido o ilógico");
                            mAlertBox.setTitle(R.string.command_error_title);
                            mAlertBox.setMessage(R.string.command_error_msg);
                            return 0;
                    }// switch

                }// else
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Comprobar si el resultado es nulo y sí hay que mostrar un diálogo
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }catch (IllegalArgumentException e){
                Log.e(LOG_TAG, "MultipleQueryTask", e);
            }
            if (result != null) {
                mInHandler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Stored as a row view's tag so a recycled row reuses its TextView instead of looking it up
     * again.
     */
    private class ViewHolder {
        Zone zone;
        TextView tvZoneName;
    }

    /**
     * Backed by the same list the tasks iterate. An item's id is simply its position.
     */
    private class ZoneAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        List<Zone> fullList;

        public ZoneAdapter(Context c, List<Zone> zones) {
            fullList = zones;
            mInflater = LayoutInflater.from(c);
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

            // A new row is inflated when there is no recycled view, or when the recycled view
            // carries no holder tag. Inflating with a null parent means the row root's layout
            // params are not applied.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.zonesrow_actionmenu, null);
                holder = new ViewHolder();
                holder.tvZoneName = (TextView) convertView.findViewById(R.id.zone_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.zone = (Zone) getItem(position);

            holder.tvZoneName.setText(holder.zone.getName());

            convertView.setTag(holder);
            return convertView;
        }
    }
}
