/*
 * Lets the user view and change two values held by a module: a count and a lapse in minutes, each
 * kept between 1 and 100 by plus and minus buttons. Every onStart resets both to 1, disables save
 * and runs ReadStateTask, which sends three read commands and hands each parsed value to
 * IncomingHandler so the views change on the main thread. Save runs WriteStateTask, which sends
 * three write commands in order and stops at the first missing or non-OK reply. Failures in either
 * task reach the user through publishProgress, showDialog and onCreateDialog. If all three writes
 * succeed, a finish message closes the activity.
 */
package com.tallelix.myvario.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tallelix.myvario.MainActivity;
import com.tallelix.myvario.MyLifecycleHandler;
import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;

public class AlertConfiguration extends Activity {

     private String LOG_TAG = "CameraEdition";

     /**
      * Count shown in mTVcamNum. Background tasks write it first and then send
      * MESSAGE_UPDATE_NUMBER, so the handler reads the new value, clamps it and shows it.
      */
     private int mCurrentNumber = 1;
    private TextView mTVcamNum;

     /**
      * Lapse as total minutes. It is split into minutes and hours for the two write commands and
      * rebuilt from the two read replies.
      */
     private int mCurrentLapse = 1;
    private TextView mTVlapse;

     /**
      * Disabled by setup and enabled by the first plus or minus change, so an unchanged screen
      * cannot be saved.
      */
     private Button mBsave;

     private NexhoApplication mApplication;

     /**
      * Dialog ids travel through publishProgress into showDialog and must match the cases in
      * onCreateDialog.
      */
     private final int DIALOG_OPERATION_ERROR = 2;
     private final int DIALOG_COMMAND_ERROR = 3;
     private final int DIALOG_NEXHONT_NO_CONNECTION = 4;

     /**
      * Codes in msg.what for IncomingHandler. Each message carries no value; the field has already
      * been set before the message is sent.
      */
     private final int MESSAGE_UPDATE_NUMBER = 1;
     private final int MESSAGE_UPDATE_LAPSE = 2;
     private final int MESSAGE_FINISH = 3;

    /**
     * Created in onCreate on the main thread, so it runs handleMessage on the main looper even
     * when a background thread sends the message.
     */
    private IncomingHandler mInHandler;

    /**
     * Shared by all five buttons and dispatched on the view id.
     */
    View.OnClickListener mListener = new View.OnClickListener() {

        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.b_plus_number_cam:
                // The 100 upper bound here matches the clamp in handleMessage, so both paths keep
                // the same range.
                if (mCurrentNumber < 100) {
                    mCurrentNumber++;
                    mTVcamNum.setText(String.valueOf(mCurrentNumber));
                    if (!mBsave.isEnabled())
                        mBsave.setEnabled(true);
                }
                break;
            case R.id.b_less_number_cam:
                // Stops at 1; the lapse buttons use the same 1..100 range.
                if (mCurrentNumber > 1) {
                    mCurrentNumber--;
                    mTVcamNum.setText(String.valueOf(mCurrentNumber));
                    if (!mBsave.isEnabled())
                        mBsave.setEnabled(true);
                }
                break;

            case R.id.b_plus_lapse:
                if (mCurrentLapse < 100) {
                    mCurrentLapse++;
                    mTVlapse.setText(String.valueOf(mCurrentLapse));
                    if (!mBsave.isEnabled())
                        mBsave.setEnabled(true);
                }
                break;
            case R.id.b_less_lapse:
                if (mCurrentLapse > 1) {
                    mCurrentLapse--;
                    mTVlapse.setText(String.valueOf(mCurrentLapse));
                    if (!mBsave.isEnabled())
                        mBsave.setEnabled(true);
                }
                break;

            case R.id.b_save:
                // A new task is made on each click because an AsyncTask instance can execute only
                // once.
                new WriteStateTask().execute();
                break;
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.camera_alert_config);

        mApplication = (NexhoApplication) getApplication();
        // Built before any task can run, since both tasks post to it.
        mInHandler = new IncomingHandler(this);

        // The custom title layout can only be set after setContentView has installed the content.
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView titulo = (TextView) findViewById(R.id.textTitle);
        Zone.setModuleTypeString(232, titulo);

        ((Button) findViewById(R.id.b_plus_number_cam)).setOnClickListener(mListener);
        ((Button) findViewById(R.id.b_plus_lapse)).setOnClickListener(mListener);
        ((Button) findViewById(R.id.b_less_number_cam)).setOnClickListener(mListener);
        ((Button) findViewById(R.id.b_less_lapse)).setOnClickListener(mListener);
        mBsave = (Button) findViewById(R.id.b_save);
        mBsave.setOnClickListener(mListener);

        mTVcamNum = (TextView) findViewById(R.id.tv_number_of_cams);
        mTVlapse = (TextView) findViewById(R.id.tv_lapse);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On a return from background, the task is restarted at MainActivity, which clears this
        // screen and any unsaved edits.
        if (MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();

            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################\n\n");

            Intent i = Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent());
            startActivity(i);
        }
    }

    @Override
    protected void onStart() {
        // setup runs on every start, including a return from another activity. It rereads the
        // module and discards values that were changed but not saved.
        setup();
        super.onStart();
    }

    /**
     * Builds the three error dialogs by id. Each has only an OK button that does nothing beyond
     * closing it. If the activity is finishing, the id is unknown or a BadTokenException is
     * caught, the call falls back to super. Android reuses the dialog for later showDialog calls
     * with the same id.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        try {

            if (!this.isFinishing()) {
                switch (id) {

                case DIALOG_OPERATION_ERROR:
                    return new AlertDialog.Builder(AlertConfiguration.this,R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.op_err)
                            .setMessage(R.string.op_err)
                            .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            }).create();

                case DIALOG_COMMAND_ERROR:
                    return new AlertDialog.Builder(AlertConfiguration.this,R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.command_error_title)
                            .setMessage(R.string.command_error_msg)
                            .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            }).create();

                case DIALOG_NEXHONT_NO_CONNECTION:
                    return new AlertDialog.Builder(AlertConfiguration.this,R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.impossible_conn)
                            .setMessage(R.string.check_conn)
                            .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            }).create();
                }
            }
        } catch (WindowManager.BadTokenException e) {
        	Log.e(LOG_TAG, "BadTokenException: "+e.getMessage());
        }

        return super.onCreateDialog(id);
    }

    /**
     * The views show 1 and 1 until ReadStateTask reports the module's values. Save stays disabled
     * meanwhile, so a click cannot write these defaults.
     */
    private void setup() {
        mCurrentNumber = 1;
        mCurrentLapse = 1;
        mTVcamNum.setText(String.valueOf(mCurrentNumber));
        mTVlapse.setText(String.valueOf(mCurrentLapse));
        mBsave.setEnabled(false);
        new ReadStateTask().execute();
    }

    /**
     * Runs on the main thread. The value may exceed the range because the lapse is rebuilt from
     * two module replies. For example, 2 hours and 0 minutes gives 120, which is shown as 100.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
        case MESSAGE_UPDATE_NUMBER:
            // Clamp the value read from the module to the 1..100 range
            if (mCurrentNumber > 100) {
                mCurrentNumber = 100;
            } else if (mCurrentNumber < 1) {
                mCurrentNumber = 1;
            }
            mTVcamNum.setText(String.valueOf(mCurrentNumber));
            break;

        case MESSAGE_UPDATE_LAPSE:
            // Clamp the value read from the module to the 1..100 range
            if (mCurrentLapse > 100) {
                mCurrentLapse = 100;
            } else if (mCurrentLapse < 1) {
                mCurrentLapse = 1;
            }
            mTVlapse.setText(String.valueOf(mCurrentLapse));
            break;

        case MESSAGE_FINISH:
            // Guards against calling finish on an activity that is already finishing.
            if (!this.isFinishing()) {
                finish();
            }
            break;
        }
    }

    /**
     * Writes the count, lapse minutes and lapse hours in that order. Each reply is checked before
     * the next command is sent, so an early failure leaves the later values unchanged on the
     * module.
     */
    private class WriteStateTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Created when the task is constructed on the UI thread, and shown in onPreExecute before
         * any command is sent.
         */
        private ProgressDialog dialog = new ProgressDialog(AlertConfiguration.this,R.style.MyDialogTheme);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.connecting_nexho));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            String data = null;

            // The count is written first; like the later steps, it stops on any error.
            String command = "OPMW4385," + mCurrentNumber + "/";
            // A null reply is treated as no connection and ends the task with
            // DIALOG_NEXHONT_NO_CONNECTION.
            data = mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000);

            if (data == null) {
                publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
                return null;
            }

            // Only OPOK lets the sequence continue and marks synchronism. OPER and any other code
            // show the operation error and return.
            switch (DirectMessage.getRespCode(data)) {
            case OPOK:
                mApplication.getDbHelper().updateSynchronism(1);
                break;

            case OPER:
                publishProgress(DIALOG_OPERATION_ERROR);
                return null;

            default:
                Log.d(LOG_TAG, "Comando recibido desconocido o il\u00f3gico");
                publishProgress(DIALOG_OPERATION_ERROR);
                return null;
            }

            /**
             * Calculo lapse
             */
            int lapseHoras, lapseMinutos;
            // Example: a lapse of 75 gives 1 hour and 15 minutes, so 4386 receives 15 and 4387
            // receives 1. With the 1..100 range, the hours are always 0 or 1.
            lapseHoras = mCurrentLapse / 60;
            lapseMinutos = mCurrentLapse - (lapseHoras * 60);
            command = "OPMW4386," + lapseMinutos + "/";

            data = mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000);

            if (data == null) {
                publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
                return null;
            }

            switch (DirectMessage.getRespCode(data)) {
            case OPOK:
                mApplication.getDbHelper().updateSynchronism(1);
                break;

            case OPER:
                publishProgress(DIALOG_OPERATION_ERROR);
                return null;

            default:
                Log.d(LOG_TAG, "Comando recibido desconocido o il\u00f3gico");
                publishProgress(DIALOG_OPERATION_ERROR);
                return null;
            }

            // Hours are sent last. Only after this third OPOK does the task post MESSAGE_FINISH,
            // which closes the activity.
            command = "OPMW4387," + lapseHoras + "/";

            data = mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000);

            if (data == null) {
                publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
                return null;
            }

            switch (DirectMessage.getRespCode(data)) {
            case OPOK:
                mApplication.getDbHelper().updateSynchronism(1);
                break;

            case OPER:
                publishProgress(DIALOG_OPERATION_ERROR);
                return null;

            default:
                Log.d(LOG_TAG, "Comando recibido desconocido o il\u00f3gico");
                publishProgress(DIALOG_OPERATION_ERROR);
                return null;
            }

            /**
             * FIN CALCULO LAPSE
             */
            mInHandler.sendEmptyMessage(MESSAGE_FINISH);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread and shows the dialog whose id was published from
            // doInBackground.
            showDialog(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached, such as after the activity has gone. The exception is logged instead of
            // crashing.
            try {
                if (dialog.isShowing()) {
                    // Close the progress dialog
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "WriteStateTask", e);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Reads the count, then lapse minutes, then lapse hours. A failure on the count still goes on
     * to the lapse reads, while any lapse failure returns at once.
     */
    private class ReadStateTask extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog dialog = new ProgressDialog(AlertConfiguration.this,R.style.MyDialogTheme);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.waiting_for_module));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            String data = null;

            // The reply carries its value in the second comma-separated field.
            data = mApplication.getConnection().sendDataAndRcvResp("OPMR4385/", 5, 5000);

            if (data == null) {
                publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
                return null;
            }

            String[] datos4385 = data.split(",");

            // On OPER or an unknown code this switch breaks instead of returning, so the count
            // keeps its reset value of 1 and the lapse reads still run.
            switch (DirectMessage.getRespCode(data)) {
            case OK_PARAM:
                try {
                    // Example: a reply that splits into two fields with "7" second sets the count
                    // to 7 before the update message is sent.
                    mCurrentNumber = Integer.parseInt(datos4385[1]);
                    mInHandler.sendEmptyMessage(MESSAGE_UPDATE_NUMBER);
                } catch (NumberFormatException e) {
                    publishProgress(DIALOG_OPERATION_ERROR);
                }
                break;

            case OPER:
                publishProgress(DIALOG_OPERATION_ERROR);
                break;

            default:
                Log.d(LOG_TAG, "Comando recibido desconocido o il\u00f3gico");
                publishProgress(DIALOG_OPERATION_ERROR);
            }

            /**
             * COMIENZO LAPSE
             */
            data = mApplication.getConnection().sendDataAndRcvResp("OPMR4386/", 5, 5000);

            if (data == null) {
                publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
                return null;
            }

            String[] datos4386 = data.split(",");

            // Both values are set only on the OK_PARAM paths. Every other path returns, so both
            // are assigned by the time the sum is computed.
            int lapseMin, lapseHour;

            switch (DirectMessage.getRespCode(data)) {
            case OK_PARAM:
                try {
                    lapseMin = Integer.parseInt(datos4386[1]);
                } catch (NumberFormatException e) {
                    publishProgress(DIALOG_OPERATION_ERROR);
                    return null;
                }

                break;

            case OPER:
                publishProgress(DIALOG_OPERATION_ERROR);
                return null;

            default:
                Log.d(LOG_TAG, "Comando recibido desconocido o il\u00f3gico");
                publishProgress(DIALOG_OPERATION_ERROR);
                return null;
            }

            /******** Segundo comando para leer las horas de lapse********/
            data = mApplication.getConnection().sendDataAndRcvResp("OPMR4387/", 5, 5000);

            if (data == null) {
                publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
                return null;
            }

            String[] datos4387 = data.split(",");

            // Handled like the minutes reply: only OK_PARAM with a numeric second field continues.
            switch (DirectMessage.getRespCode(data)) {
            case OK_PARAM:
                try {
                    lapseHour = Integer.parseInt(datos4387[1]);
                } catch (NumberFormatException e) {
                    publishProgress(DIALOG_OPERATION_ERROR);
                    return null;
                }

                break;

            case OPER:
                publishProgress(DIALOG_OPERATION_ERROR);
                return null;

            default:
                Log.d(LOG_TAG, "Comando recibido desconocido o il\u00f3gico");
                publishProgress(DIALOG_OPERATION_ERROR);
                return null;
            }

            /* FIN SEGUNDO COMANDO PARA LEER HORAS LAPSE */

            /* CALCULA LAPSE */
            mCurrentLapse = lapseMin + (lapseHour * 60);
            // Example: 15 minutes and 1 hour give 15 + 60 = 75, which the handler shows unchanged.
            mInHandler.sendEmptyMessage(MESSAGE_UPDATE_LAPSE);
            /* FIN CALCULA LAPSE */
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Same dialog path as WriteStateTask, on the UI thread.
            showDialog(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Same guard as in WriteStateTask for a dialog whose window has already gone.
            try {
                if (dialog.isShowing()) {
                    // Close the progress dialog
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "ReadStateTask", e);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Static with a weak reference, so pending messages do not keep the activity alive. A message
     * that arrives after the activity has been collected is dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<AlertConfiguration> mActivity;

        IncomingHandler(AlertConfiguration activity) {
            mActivity = new WeakReference<AlertConfiguration>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            AlertConfiguration activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
