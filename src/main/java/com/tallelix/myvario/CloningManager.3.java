package com.tallelix.myvario;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.utils.Prefs;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class CloningManager {
	Context context;
	private NexhoApplication application;
	private String LOG_TAG="CloningManager";
	
	public String startInitialInstallation(Handler cloningHandler){
		//Borramos los valores de la BD
		application.getDbHelper().cleanDatabase();
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(application);
		preferences.edit().putString("", "").apply();
		preferences.edit().putString("", "").apply();
		preferences.edit().putBoolean("sentTokenToServer", false).apply();
		Log.i(LOG_TAG,"******************************");
		Log.i(LOG_TAG,"- - - - -Iniciando INSTALACIÓN");
		Log.i(LOG_TAG,"******************************");
		byte[] receivedata=new byte[128];
		String msgRecibido=null;
		String ip=null;
		//Definimos idA e idB aquí para poder comparar y completar abajo con lo recibido
		int idA=-1;
		int idB=-1;
		DatagramSocket socket = null;
		InetAddress serverAddress=null;
		try{
			Log.i(LOG_TAG,"Re/Instalando la aplicación...");
			DatagramPacket recibo=new DatagramPacket(receivedata,receivedata.length);	//datagrama de recepción
			try{
				socket = new DatagramSocket(6653, InetAddress.getByName("0.0.0.0"));
				socket.setSoTimeout(45000);
				socket.receive(recibo);  //recibe datagrama. Bloqueante hasta que reciba algo o pasen 45 segundos -> exception
				ip=recibo.getAddress().getHostAddress();
				msgRecibido=new String(recibo.getData(),0,recibo.getLength()-1);
				Log.i(LOG_TAG,"Recibido un paquete broadcast: "+msgRecibido);
			} catch (SocketTimeoutException timeoutException) {
				//Timeout de inicialización
				Log.w(LOG_TAG,"Timeout excedido. Probando la comunicación en la dirección por defecto...");
				socket.close();
				ip=getDefaultIP();
				if(ip!=null){
					Log.w(LOG_TAG,"Consultando en la IP por defecto: "+ip);
					try {
						serverAddress=InetAddress.getByName(ip);
						recibo=new DatagramPacket(receivedata,receivedata.length);	//datagrama de recepción
						socket = new DatagramSocket();
						socket.setSoTimeout(1000);
						for(int j=1;j<=5;j++){
							int timeout=0;
							try{
								byte[] sendata;
								sendata="OPNZ/".getBytes();
								DatagramPacket envio=new DatagramPacket(sendata,sendata.length,serverAddress,6653);
								socket.send(envio);  //se envia datagrama
								Log.i(LOG_TAG,"Comando enviado: OPNZ/");
								socket.receive(recibo);  //se espera el datagrama del servidor...
								msgRecibido=new String(recibo.getData(),0,recibo.getLength()-1);
								Log.i(LOG_TAG,"Respuesta recibida: "+msgRecibido);
								if(msgRecibido.startsWith("OPOK")){
									break;
								}
							}catch (SocketTimeoutException e) {
								timeout=1;
							}
							if(timeout==1){
								Log.i(LOG_TAG,"Fin intento "+j);
								if(j==3){//Si en el tercer intento no respondió la centralita, vamos a mostrar el mensaje
									cloningHandler.sendEmptyMessage(2);
									socket.close();
									return null;
								}
							}
						}
						if(msgRecibido.startsWith("OPOK")){
							for(int j=1;j<=5;j++){
								int timeout=0;
								try{
									byte[] sendata;
									sendata="OPS1/".getBytes();
									DatagramPacket envio=new DatagramPacket(sendata,sendata.length,serverAddress,6653);
									socket.send(envio);  //se envia datagrama
									Log.i(LOG_TAG,"Comando enviado: OPS1/");
									socket.receive(recibo);  //se espera el datagrama del servidor...
									msgRecibido=new String(recibo.getData(),0,recibo.getLength()-1);
									Log.i(LOG_TAG,"Respuesta recibida: "+msgRecibido);
									if(msgRecibido.startsWith("OPOK,OPS1")){
										break;
									}
								}catch (SocketTimeoutException e) {
									timeout=1;
								}
								if(timeout==1){
									Log.i(LOG_TAG,"Fin intento "+j);
									if(j==3){//Si en el tercer intento no respondió la centralita, vamos a mostrar el mensaje
										cloningHandler.sendEmptyMessage(2);
										socket.close();
										return null;
									}
								}
							}
						}
						if(msgRecibido==null){
							cloningHandler.sendEmptyMessage(2);
							socket.close();
							return null;
						}
						if(!msgRecibido.startsWith("OPOK,OPS1")){
							Message message=new Message();
							message.obj=context.getString(R.string.op_err);
							message.what=0;
							cloningHandler.sendMessage(message);
							socket.close();
							return null;
						}
						//idA e idB vienen en los campos 7 y 8 de la respuesta a OPS1
						try{
							String[] campos_respuesta=msgRecibido.split(",");
							idA=Integer.parseInt(campos_respuesta[7]);
							idB=Integer.parseInt(campos_respuesta[8]);
						}catch(Exception e){
							Log.e(LOG_TAG,"Excepción en la reinstalación: " + e.getMessage());
							Message message=new Message();
							message.obj=context.getString(R.string.op_err);
							message.what=0;
							cloningHandler.sendMessage(message);
							socket.close();
							return null;
						}
					} catch (UnknownHostException e) {
						e.printStackTrace();
						cloningHandler.sendEmptyMessage(2);
						socket.close();
						return null;
					} catch (SocketException e) {
						e.printStackTrace();
						cloningHandler.sendEmptyMessage(2);
						socket.close();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						cloningHandler.sendEmptyMessage(2);
						socket.close();
						return null;
					} catch (Exception e) {
						e.printStackTrace();
						cloningHandler.sendEmptyMessage(21);
						socket.close();
						return null;
					}
				}else{
					cloningHandler.sendEmptyMessage(2);
					return null;
				}
			} catch (BindException e) {
				Log.e(LOG_TAG,"Error al crear el socket: "+e.getMessage());
				cloningHandler.sendEmptyMessage(32);
				return null;
			} catch(Exception e){
				e.printStackTrace();
				finish();
				return null;
			}finally{
				if(socket!=null){
					socket.close();
				}
			}
			Log.i(LOG_TAG,"IP de la centralita: "+ip);
			//Si aún no tenemos idA e idB, los leemos del mensaje recibido
			if(idA<0||idB<0){
				String[] campos_informe_id=msgRecibido.split(",");
				try{
					idA=Integer.parseInt(campos_informe_id[1]);
					idB=Integer.parseInt(campos_informe_id[2]);
				}catch (NumberFormatException e) {
					Log.e(LOG_TAG,"Excepción en la reinstalación: " + e.getMessage());
					return null;
				}
			}
			ContentValues values;
			try{
				values = new ContentValues();
				values.put("instalationIdA", idA);
				values.put("instalationIdB", idB);
				values.put("mainUrl", ip);
				values.put("mainPort", 6653);
				values.put("instalationPassword", "myvario");
				values.put("requestPasswdInConfiguration",false);
				values.put("requestPasswdInModuleConf",false);
				values.put("requestPasswdInSceneConf",false);
				values.put("requestPasswdInSecurityActivation",false);
				values.put("requestPasswdInSensorConf",false);
				application.getDb().insert("General", null, values);
			}catch(Exception e){
				e.printStackTrace();
				cloningHandler.sendEmptyMessage(21);
				return null;
			}
			//Guardamos la IP local en SharedPreferences:
            SharedPreferences shPref=context.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=shPref.edit();
            editor.putString("mainUrl",ip);
            editor.putInt("mainPort", 6653);
            editor.commit();
            //Set the connection essentials on the application object
            try {
				application.setConnectionAddress(ip, 6653, UDPConnection.ConnType.LAN);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
            //eliminar DATOS HEATING
            SharedPreferences prefs = Prefs.get(context);
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.putInt("heating_units", -1);
            editor2.commit();
            editor2.putInt("heating_current_power", 0);
            editor2.commit();

			return ip;
		}catch(Throwable thrown){
			throw rethrow$(thrown);
		}
	}
}
