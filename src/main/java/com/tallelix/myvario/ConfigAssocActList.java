package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.Utils;
import com.tallelix.myvario.utils.dbentities.Alert;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * Actividad con una lista de botones de acción (registros del listview) para seleccionar uno.<br>
 * Dentro del botón elegido se configura la acción asociada a una alerta,
 * dando lugar a N acciones. <br>
 * Por último se finaliza la configuración con Hecho||Cancelar indicando que se
 * Acepta el resultado de las n acciones posibles definidas <br><br>
 *
 * Como resultado puede devolver un mensaje
 * con el comando a enviar con las n acciones posibles y delay a aplicar
 *
 * @see MainActivity
 * @see Alert
 * @see ConfigPercentageAlert
 * @see ConfigTemperatureAlert
 * @see ConfigLoadAlert
 *
 */

public class ConfigAssocActList extends ListActivity
{
    private static final String LOG_TAG = "ConfigAssocActList";
    /** Adaptador que enlazara el listview con la lista de alertas */
    private SensorAdapter mAdapter;
    /** Alertbox para mostrar informaciones en la actividad */
    private AlertDialog.Builder mAlertBox;
    /** Unidades para Sonda Temperatura: 136 o 36 -> ºF, resto -> ºC */
    private int mHeatingUnits;
    /** Datos leidos de la respuesta recibida */
    private int mIconRsrcId, mIDassoc, mModuleType, mIDzone, mNumberOfMod, mNumberOfAlerts;
    /** Letra:: configurar alarmas  entrada <-> zona asociada */
    private String mLetterToSend;
    /** Lista q S define con los n botones de acciones asociadas a la alerta */
    List<Alert> mAlertList;
    /** booleanos no asociacion/asociacion ejecutada finalmente por el usuario */
    private boolean mAssociationAlreadyDefined=false;
    /** flag que determina si la actividad debe cerrarse al aceptar el alertbox */
    private boolean mMustFinish =false;
    /** 'Hecho' y 'Cancelar' */
    private Button mBcancel, mBmade;
    /** utiles para no perder el scroll del listview tras rotar o pulsar */
    private int mCurrentPosition=0, mTopOffset = 0;

    /** *********************************** Fachada ************************************************************************* */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.conf_assoc_act_list);
        createAlertBox();

        // expr.reg: ASSOC,1,2,2,2,A,3
        String incomingValues = getIntent().getStringExtra("AssocResp");
        if (incomingValues == null)
        {
            Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
            // Returning here leaves the buttons without listeners and mAlertList null.
            return;
        }

        // total de registros asociados --> cantidad de botones a dibujar
        String[] tmp = incomingValues.split(",");
        // The reply must have exactly seven comma-separated fields, as in "ASSOC,1,2,2,2,A,3"; any
        // other count shows the error box and sets mMustFinish so that accepting it closes the
        // activity.
        if (tmp.length != 7)
        {
            Log.d(LOG_TAG,"La respuesta del servidor es desconocida: "+incomingValues);
            mMustFinish=true;
            mAlertBox.setTitle(R.string.command_error_title);
            mAlertBox.setMessage(R.string.command_error_msg);
            mAlertBox.show();
            return;
        }
        else
        {
            // reg asoc:Contiene datos de las alarmas configuradas.
            mIDassoc = Integer.valueOf(tmp[1]);
            /* Dato necesario para saber que tipo de alarma podemos definir y así poder ponerle Icono */
            mModuleType = Integer.valueOf(tmp[2]);
            // Field 0 is the reply tag and is not read; fields 1 to 6 must be integers except
            // field 5, or Integer.valueOf throws NumberFormatException.
            mIDzone = Integer.valueOf(tmp[3]);
            mNumberOfMod = Integer.valueOf(tmp[4]);
            mLetterToSend = tmp[5];
            mNumberOfAlerts = Integer.valueOf(tmp[6]);
        }

        // Titulo personalizado segun el tipo de modulo
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView tvTitulo = (TextView)findViewById(R.id.textTitle);
        // The custom title needs FEATURE_CUSTOM_TITLE, requested before setContentView, and
        // setFeatureInt only after it.
        Zone.setModuleTypeString(mModuleType, tvTitulo);

        // Extraemos la combinacion elegida como unidades de las temps en el panel de configuración
        if (mModuleType==199)
            mHeatingUnits = Prefs.get(this).getInt("heating_units",-1);

        // Icono de alerta
        mIconRsrcId = getIcon();
        mBcancel =(Button) findViewById(R.id.b_associate_cancel);
        mBmade =(Button) findViewById(R.id.b_associate_made);
        setButtonsActions();

        // lista en si
        if (mNumberOfAlerts>0)
        {
            // Alerts get ids from 1 to mNumberOfAlerts, so alert id N sits at list index N-1;
            // onActivityResult depends on that mapping.
            mAlertList = new ArrayList<Alert>();
            for (int i=1; i<=mNumberOfAlerts;i++)
                mAlertList.add(new Alert(i));
            mAdapter = new SensorAdapter(this, mAlertList);
            setListAdapter(mAdapter);
        }
        else Log.d(LOG_TAG, "No hay alertas asociadas al sensor");
    }


    @Override protected void onResume()
    {
        // Restores the scroll position saved in onPause; on first start both values are 0, which
        // means the top of the list.
        getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
        super.onResume();

        //si hemos venido de background relanzamos la tarea desde MainActivity
        if(MyLifecycleHandler.isApplicationInBackground())
        {
            MyLifecycleHandler.setApplicationIsInForeground();
            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################\n\n");
            // Leaving the background restarts the task from MainActivity instead of keeping this
            // screen.
            Intent mStartActivity = Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent());
            startActivity(mStartActivity);
        }
    }

    @Override protected void onPause()
    {
        mCurrentPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // With no visible rows there is no child 0, so the offset falls back to 0.
        mTopOffset = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    /**
     * Lanza actividad de configuración de la alerta recibida o acción-delay del boton pulsado.<br>
     * Espera un resultado
     */
    @Override protected void onListItemClick(ListView lv, View v, int position, long id)
    {
        Log.d(LOG_TAG,"Pulsado la alerta "+ String.valueOf(position+1));
        Alert alert = (Alert)lv.getItemAtPosition(position);
        Intent intent;

        switch (mModuleType)
        {
            // Module type 199 opens the temperature editor and 200 the load editor; every other
            // type uses the percentage editor.
            case 199:
                intent = new Intent(this,ConfigTemperatureAlert.class);
                break;
            case 200:
                intent = new Intent(this,ConfigLoadAlert.class);
                break;
            default:
                intent = new Intent(this,ConfigPercentageAlert.class);
        }

        intent.putExtra("ModuleType", mModuleType);
        intent.putExtra("Alert", alert); // enviamos la alerta seleccionada para luego procesarla y reactualizar lista
        // Request code 1 is the only one that onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK && requestCode==1)
        {
            Log.d(LOG_TAG, "onActivityResult() y resultCode = RESULT_OK");
            // A result without an "Alert" extra closes this activity without returning any result
            // to its parent.
            Alert alert = (Alert)data.getSerializableExtra("Alert");
            if (alert==null)
            {
                Log.e(LOG_TAG, "Error al obtener resultados del Intent");
                finish();
                return;
            }

            // Si llegamos aqui es porque ha ido todo bien.
            mAlertList.get(alert.getId()-1).setValues(alert.getCommand(),alert.getDelay(),true);
            // Setting this flag is what allows 'Hecho' to build and return the message.
            mAssociationAlreadyDefined=true;
            mAdapter.notifyDataSetChanged();	//forzamos reload segun hemos introducido valor de nueva alerta
        }
        else Log.d(LOG_TAG, "onActivityResult() y resultCode != RESULT_OK");
        super.onActivityResult(requestCode, resultCode, data);
    }


    /* *********************************** Métodos privados *************************************************************** */
    /***
     * Alertbox que se usará para mostrar informaciones en la actividad<br>
     * Si mMustFinish está activo, al aceptar se cierra la actividad
     */
    private void createAlertBox() {
        mAlertBox = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // finishFromChild with this activity as the argument simply finishes it.
                if (mMustFinish)finishFromChild(ConfigAssocActList.this);
            }
        });
    }

    private String createMessage()
    {
        // Produces "OPZA" + type,zone,modules,2,assoc,letter,count followed by one command,delay
        // pair per alert, then "/". Example: "OPZA199,2,2,2,1,A,2,5,253,253,253/" has alert 1
        // defined with command 5 and no delay, and alert 2 undefined.
        String strMsg = "OPZA";
        strMsg+=mModuleType+","+mIDzone+","+mNumberOfMod+",2,"+mIDassoc+","+mLetterToSend
                +","+mNumberOfAlerts;

        // mAlertList is still null when there are zero alerts, but then no alert can be defined,
        // so this point is never reached.
        for (Alert alert:mAlertList)
            // Si no ESTA definida metemos 253,253
            if (alert.isDefined())
            {
                // A delay of 0 or less is sent as 253, which is the value for no delay.
                if (alert.getDelay()<=0)
                    strMsg+=","+alert.getCommand()+",253"; // (253 corresponde a sin DELAY)
                else //si hay delay en la asociación añadimos la orden+delay al msg
                    strMsg+=","+alert.getCommand()+","+alert.getDelay();
            }
            else strMsg+=",253,253";    //NO definida
        strMsg+="/";

        Log.d(LOG_TAG,"Mensaje creado: "+strMsg);
        return strMsg;
    }

    private int getIcon() {
        switch (mModuleType){
            case 199:
                return R.drawable.icn_climatizacion;
            case 201:
                return R.drawable.icn_luces;
            case 202:
                return R.drawable.icn_persianas;
            default:
                return R.drawable.icn_otros_equipos;
        }
    }

    /**
     * Establece acciones a ejecutar si pulsados los botones mostrados en la actividad<br><br>
     * - Cancelar<br>
     * - Aceptar: lee y prepara los datos a enviar a la actividad padre en un intent
     */
    private void setButtonsActions() {
        // Hecho
        mBmade.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View v)
            {
                Log.d(LOG_TAG,"'Hecho' pulsado");

                // si el usuario aún no ha definido una asociacion salta mensaje de error
                if (!mAssociationAlreadyDefined){
                    mAlertBox.setTitle(R.string.assoc_not_def);
                    mAlertBox.setMessage(R.string.define_assoc);
                    mAlertBox.show();
                    Log.d(LOG_TAG,"Mensaje de alerta: Asociación no definida");
                }
                else // cierro la actividad y devuelvo un resultado, indicativo q el usuario pulsó finalizar
                {
                    String strMsg = createMessage();
                    Intent resultIntent = new Intent();
                    // The parent reads the built command from the "Msg" extra.
                    resultIntent.putExtra("Msg", strMsg);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });


        // Cancelar
        mBcancel.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View v)
            {
                Log.d(LOG_TAG,"'Cancelar' pulsado");
                finishFromChild(ConfigAssocActList.this);
            }
        });
    }


    /* *********************************** Class ************************************************************************** */
    /*ViewHolder que contendra acceso a la imagen e info de la alerta a pintar en una fila (registro) */
    private class ViewHolder {
        TextView tvAction;
        ImageView icon;
        Alert alert;
    }


    /**
     * Inflate dentro de método getView nuestro registro(s) de la lista.
     */
    private class SensorAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        List<Alert> sensorList;

        public SensorAdapter(Context context,List<Alert> alertList)
        {
            this.sensorList = alertList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return sensorList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return sensorList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
            // inflated.
            if (convertView != null && convertView.getTag() != null)
            {
                holder = (ViewHolder) convertView.getTag();
            }
            else //no existe el reg, por lo que creamos uno y asignamos valores en sus campos
            {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.conf_assoc_act_list_row, null);
                holder.tvAction = (TextView)convertView.findViewById(R.id.tv_action);
                holder.icon = (ImageView)convertView.findViewById(R.id.iv_icon);
                convertView.setTag(holder);
            }

            holder.alert = (Alert)getItem(position); //cogemos el objeto de la lista y ponemos valores en sus campos
            if (holder.alert.isDefined())
            {
                Alert alert = holder.alert;			    //objeto recuperado de la lista
                int delay = alert.getDelay();		    //recogemos el delay de la alerta del objeto
                int command = alert.getCommand();       //recogemos el comando a ejecutar del objeto

                //String tipo: [ACCION_ASOCIADA - ACCION_EJECUCION]
                String myStr = "";
                switch (mModuleType)
                {
                    case 199:
                        // El texto se construye aqui a partir del comando y de las unidades configuradas
                        if (command == 3)
                        {
                            if (mHeatingUnits==136||mHeatingUnits==36) myStr = String.format(getResources().getString(R.string.temp_to_string_value_no_c),"+1 ºF");
                            else myStr = String.format(getResources().getString(R.string.temp_to_string_value_no_c),"+1 ºC");
                        }
                        else if (command == 0 || command == 0x20) // = 32 = switch off
                        {
                            myStr = String.format(getResources().getString(R.string.temp_to_string_value_no_c),"OFF");
                        }
                        else
                        {
                            // Any other command is turned into a temperature in the configured
                            // units.
                            String temperatureValue = String.valueOf(Alert.getTempToDisplayFromCommand(command, mHeatingUnits));
                            if (mHeatingUnits==136||mHeatingUnits==36) myStr = String.format(getResources().getString(R.string.temp_to_string_value_no_c),temperatureValue)+" ºF";
                            else myStr = String.format(getResources().getString(R.string.temp_to_string_value_no_c),temperatureValue)+" ºC";
                        }
                        break;
                    case 201:
                        // For module 201, command 3 is +10 % and command 4 is -10 %.
                        if (alert.getCommand()==3)
                            myStr = String.format(getResources().getString(R.string.ligths_to_string_value), "+10 %");
                        else if (alert.getCommand()==4)
                            myStr = String.format(getResources().getString(R.string.ligths_to_string_value), "-10 %");
                        else
                            myStr = new Utils(ConfigAssocActList.this).getActionAsString (mModuleType, command, 0);

                        //Añadir delay
                        if (delay>=0)
                            myStr +=" - "+Alert.getDelayToDisplay(delay/4,Alert.getSecondToDisplay(delay%4));
                        break;
                    case 202: //persiana
                        myStr = new Utils(ConfigAssocActList.this).getActionAsString (mModuleType, command, 0);
                        myStr +=" - "+Alert.getDelayToDisplay(delay/4,Alert.getSecondToDisplay(delay%4));
                        break;
                    default:
                        // For the default types, command 1 means on and anything else means off.
                        myStr = (alert.getCommand()==1? getString(R.string.on):getString(R.string.off));
                        myStr +=" - "+Alert.getDelayToDisplay(delay/4,Alert.getSecondToDisplay(delay%4));
                        break;
                }

                // Rellenamos el texto a imprimir
                holder.tvAction.setText (holder.alert.getId() + " -> " + myStr);
            }
            else holder.tvAction.setText(holder.alert.getId()+" -> ("+getString(R.string.not_defined)+")");

            //Añadir imagen
            holder.icon.setImageResource(mIconRsrcId);
            // Sets the tag again after storing the current alert in the holder.
            convertView.setTag(holder);
            return convertView;
        }
    }
}
