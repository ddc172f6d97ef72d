package com.tallelix.myvario;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.Zone;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Clones the controller's configuration into the app with a fixed series of numbered "OPS"
 * requests, keeping downloaded lists in fields and writing scenes, cameras and settings to the
 * database.
 */
public class CloningManager {
	
	private String LOG_TAG = "CloningManager";

	// Array Constantes.
	private String[] general = new String[0];

	// Array variables.
	private String[] zones = new String[0];
	private String[] tempModules = new String[0];
	private String[] lightModules = new String[0];
	private String[] blindModules = new String[0];
	private String[] psdataModules = new String[0];
	private String[] globalProgsVal = new String[0];
	private String[] zoneLoads = new String[0];
	private String[] moduleLoads = new String[0];
	private String[] presenceModules = new String[0];
	private String[] floodModules = new String[0];
	private String[] fireModules = new String[0];
	private String[] gasModules = new String[0];
	private String[] generic1 = new String[0];
	private String[] generic2 = new String[0];
	private String[] generic3 = new String[0];
	private String[] generic4 = new String[0];
	private String[] generic5 = new String[0];
	private String[] generic6 = new String[0];
	private List<String> ipCameras = new ArrayList<>();
	private List<String> cameraZones = new ArrayList<>();

	private NexhoApplication application;
	private Cursor mCursor;
	private int tempSyncID;
	Context context;
	/**
	 * The loop in cloneInfo sends OPS1 to OPS45 in order. Raising this needs a new case, because
	 * unmatched numbers fall to the default branch and are ignored.
	 */
	static final int MAX_OPS = 45;	// Number of OPS requests in the cloning loop

	public CloningManager(Context context, NexhoApplication application) {
		this.context = context;
		this.application = application;
	}

	/**
	 * Runs every OPS request in turn and returns on the first connection or protocol failure.
	 * CONN_ERR means no reply, OPER means an unexpected reply, and APP_ERROR means a local
	 * database failure. Anything written before an early return stays in the database. The handler
	 * gets message 26 after each step that succeeds, so a listener can count progress.
	 */
	public Constants.ServerRespCode cloneInfo(Handler h)
	{
		UDPConnection connection = application.getConnection();
		DataBaseHelper myDataBaseHelper = application.getDbHelper();
		// The request counter starts at 1. Some cases bump it themselves to skip later requests,
		// for example case 39.
		int i=1;
		String command;
		String response = "";
		boolean cameraLoopCompletedFlag = false;
		boolean ppChanged = false;

		while(i<=MAX_OPS){
			command = "OPS" + String.valueOf(i);
			// The request ends with "/". The call gets 3 and 5000 as arguments, and a null result
			// means no reply came back.
			response = connection.sendDataAndRcvResp(command + "/", 3, 5000);
			if(response==null)//Connection Error
				return Constants.ServerRespCode.CONN_ERR;
			// The order of the cases matters. Case 18 clears the scene item tables that cases 19
			// to 37 then append to. Cases 39 to 42 fill the camera lists that case 42 writes. Case
			// 5 fills blindModules, which case 44 uses to size its default.
			switch(i){
				case 1://Donwload general variables
				{
					// The reply must echo the request, for example "OPOK,OPS1".
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						// This offset is one shorter than in the other cases. For OPS1 it is
						// 4+4+1=9, so the cut starts at the comma after "OPS1" and the split array
						// begins with an empty element.
						response = response.substring("OPOK".length()+command.length()+1);
						setGeneral(response.split(","));
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 2://Donwload zones
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						// A reply of only "OPOK,OPSn" splits into 2 parts and leaves the stored
						// array as it was. This array starts out empty.
						if(response.split(",").length > 2){
							// The offset skips "OPOK,OPSn,". For OPS2 that is 4+4+2=10 characters.
							// For a two-digit request such as OPS12 it is 4+5+2=11.
							response = response.substring("OPOK".length()+command.length()+2);
							String[] zonesVal = response.split(",");
							setZones(zonesVal);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 3://Donwload temp modules
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] tempMod = response.split(",");
							setTempModules(tempMod);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 4://Donwload light modules
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] lightMod = response.split(",");
							setLightModules(lightMod);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 5://Donwload blind modules
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] blindMod = response.split(",");
							setBlindModules(blindMod);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 6://Donwload zone loads
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							// This local shadows the zoneLoads field. The field is only set
							// through setZoneLoads.
							String[] zoneLoads = response.split(",");
							setZoneLoads(zoneLoads);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 7://Donwload module loads
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							// This local shadows the moduleLoads field.
							String[] moduleLoads = response.split(",");
							setModuleLoads(moduleLoads);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 8://Donwload movemente detection modules
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] presenceMod = response.split(",");
							setPresenceModules(presenceMod);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 9://Donwload flooding detection modules
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] floodMod = response.split(",");
							setFloodModules(floodMod);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 10://Donwload fire detection modules
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] fireMod = response.split(",");
							setFireModules(fireMod);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 11://Donwload gas detection modules
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] gasMod = response.split(",");
							setGasModules(gasMod);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 12://Donwload generic modules1
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							// This local shadows the generic1 field. The same applies in the next
							// five cases.
							String[] generic1 = response.split(",");
							setGeneric1(generic1);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 13://Donwload generic modules2
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] generic2 = response.split(",");
							setGeneric2(generic2);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 14://Donwload generic modules3
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] generic3 = response.split(",");
							setGeneric3(generic3);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 15://Donwload generic modules4
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] generic4 = response.split(",");
							setGeneric4(generic4);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 16://Donwload generic modules5
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] generic5 = response.split(",");
							setGeneric5(generic5);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 17://Donwload generic modules6
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] generic6 = response.split(",");
							setGeneric6(generic6);
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 18://Download presence scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							// A scene reply has the header "OPOK" and "OPSn" followed by 96
							// values, so exactly 98 parts are required. Any other non-empty count
							// makes the whole clone return OPER.
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								// Both scene item tables are emptied only here, before cases 19 to
								// 37 add their items. Moving this delete into a later case would
								// wipe the items that earlier cases inserted.
								application.getDb().delete("SceneItem",null,null);
								application.getDb().delete("SceneItemLoad",null,null);

								ContentValues values = new ContentValues();
								// This records whether any triple carried a non-zero zone code. If
								// none did, the scene row of this type is removed after the loop.
								boolean sceneExistsInNT = false;
								//Entries come in groups of three: zone code first, value third
								for(int j=2;j<98;j = j + 3)
								{
									// A non-numeric field throws NumberFormatException, and
									// nothing in this method catches it.
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										// The existing scene of this type is looked up again for
										// each item. It is only inserted when the result is below
										// 1, so one scene row serves all the items.
										long identifier = myDataBaseHelper.sceneAlreadyExists(211);
										//The scene does not exists, create it before adding this item
										if(identifier<1)
										{
											values.put("name", application.getString(R.string.sensor_presence));
											values.put("sceneType", 211);
											identifier = application.getDb().insert("Scene", null, values);
											// insert returns -1 on failure. The items inserted so
											// far for this scene remain in the database.
											if(identifier<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										// The values are cleared so that the scene columns do not
										// leak into the item insert that follows.
										values.clear();

										// The triple position picks the group. j from 2 to 23
										// covers the first 8 triples (module type 199), j from 26
										// to 47 the next 8 (type 200, which goes to
										// SceneItemLoad), j from 50 to 71 the next 8 (type 201),
										// and j from 74 to 95 the last 8 (type 202).
										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											// Only this group goes to SceneItemLoad. The other
											// three groups go to SceneItem.
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}

								// When every zone code was 0, the scene of this type is removed,
								// so no empty scene is left behind.
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=211",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 19://Download Flooding scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								long identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										long ident = myDataBaseHelper.sceneAlreadyExists(212);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("name", application.getString(R.string.sensor_flooding));
											values.put("sceneType", 212);
											ident = application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=212",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 20://Download Fire scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								long identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										long ident = myDataBaseHelper.sceneAlreadyExists(213);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("name", application.getString(R.string.sensor_fire));
											values.put("sceneType", 213);
											ident = application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=213",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 21://Download Gas scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								long identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										long ident = myDataBaseHelper.sceneAlreadyExists(214);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("name", application.getString(R.string.sensor_gas));
											values.put("sceneType", 214);
											ident = application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=214",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 22://Download generic1 scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								long identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										long ident = myDataBaseHelper.sceneAlreadyExists(225);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("name", application.getString(R.string.scene_generec1));
											values.put("sceneType", 225);
											ident = application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=225",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 23://Download generic2 scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								long identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										long ident = myDataBaseHelper.sceneAlreadyExists(226);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("name", application.getString(R.string.scene_generec2));
											values.put("sceneType", 226);
											ident = application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=226",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 24://Download generec3 scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								long identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										long ident = myDataBaseHelper.sceneAlreadyExists(227);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("name", application.getString(R.string.scene_generec3));
											values.put("sceneType", 227);
											ident = application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=227",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 25://Download generic4 scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								long identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										long ident = myDataBaseHelper.sceneAlreadyExists(228);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("name", application.getString(R.string.scene_generec4));
											values.put("sceneType", 228);
											ident = application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=228",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 26://Download generic5 scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								long identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										long ident = myDataBaseHelper.sceneAlreadyExists(229);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("name", application.getString(R.string.scene_generec5));
											values.put("sceneType", 229);
											ident = application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=229",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 27://Download generic6 scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								long identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										long ident = myDataBaseHelper.sceneAlreadyExists(230);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("name", application.getString(R.string.scene_generec6));
											values.put("sceneType", 230);
											ident = application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=230",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 28://Download General1 scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								int identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										// General scenes are keyed by identifierGeneralScene 1 to
										// 10 with sceneType 0, instead of by a distinct sceneType.
										int ident = generalSceneAlreadyExists(1);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("identifierGeneralScene",1);
											values.put("name", application.getString(R.string.general));
											values.put("sceneType", 0);
											// The new row id is narrowed to int to match
											// generalSceneAlreadyExists.
											ident = (int)application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								// The delete matches both columns, so only this numbered general
								// scene is removed.
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=0 AND identifierGeneralScene=1",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 29://Download General2 scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								int identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										int ident = generalSceneAlreadyExists(2);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("identifierGeneralScene",2);
											values.put("name", application.getString(R.string.general));
											values.put("sceneType", 0);
											ident = (int)application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=0 AND identifierGeneralScene=2",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 30://Download General3 scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								int identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										int ident = generalSceneAlreadyExists(3);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("identifierGeneralScene",3);
											values.put("name", application.getString(R.string.general));
											values.put("sceneType", 0);
											ident = (int)application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=0 AND identifierGeneralScene=3",null);

							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 31://Download Scene4 data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								int identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										int ident = generalSceneAlreadyExists(4);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("identifierGeneralScene",4);
											values.put("name", application.getString(R.string.general));
											values.put("sceneType", 0);
											ident = (int)application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=0 AND identifierGeneralScene=4",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 32://Download Scene5 data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Scene5 data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								int identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										int ident = generalSceneAlreadyExists(5);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("identifierGeneralScene",5);
											values.put("name", application.getString(R.string.general));
											values.put("sceneType", 0);
											ident = (int)application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=0 AND identifierGeneralScene=5",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 33://Download Scene6 data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								int identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										int ident = generalSceneAlreadyExists(6);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("identifierGeneralScene",6);
											values.put("name", application.getString(R.string.general));
											values.put("sceneType", 0);
											ident = (int)application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=0 AND identifierGeneralScene=6",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 34://Download Scene7 data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								int identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										int ident = generalSceneAlreadyExists(7);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("identifierGeneralScene",7);
											values.put("name", application.getString(R.string.general));
											values.put("sceneType", 0);
											ident = (int)application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=0 AND identifierGeneralScene=7",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 35://Download Scene8 data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								int identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										int ident = generalSceneAlreadyExists(8);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("identifierGeneralScene",8);
											values.put("name", application.getString(R.string.general));
											values.put("sceneType", 0);
											ident = (int)application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=0 AND identifierGeneralScene=8",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 36://Download Scene9 data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								int identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										int ident = generalSceneAlreadyExists(9);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("identifierGeneralScene",9);
											values.put("name", application.getString(R.string.general));
											values.put("sceneType", 0);
											ident = (int)application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=0 AND identifierGeneralScene=9",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 37://Download Scene10 data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								ContentValues values = new ContentValues();
								int identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										int ident = generalSceneAlreadyExists(10);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											values.put("identifierGeneralScene",10);
											values.put("name", application.getString(R.string.general));
											values.put("sceneType", 0);
											ident = (int)application.getDb().insert("Scene", null, values);
											if(ident<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();
										identifier = ident;

										if(j<24)
										{
											values.put("moduleType",199);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else if (j<48)
										{
											values.put("moduleType",200);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItemLoad", null, values);
											values.clear();
										}
										else if (j<72)
										{
											values.put("moduleType",201);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
										else
										{
											values.put("moduleType",202);
											values.put("value",Integer.parseInt(data[j+2]));
											values.put("associatedScene",identifier);
											values.put("associatedZone",zoneCode);
											application.getDb().insert("SceneItem", null, values);
											values.clear();
										}
									}
								}
								if(!sceneExistsInNT)
									application.getDb().delete("Scene","sceneType=0 AND identifierGeneralScene=10",null);
							}
							else
								return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 38://Download IP info of the NT
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						String[] parts = response.split(",");
						// Indexes up to 33 are read below, so more than 35 parts are required. A
						// shorter reply skips the whole IP update but the step still counts as
						// successful.
						if (parts.length > 35) {
							String NT_IP = parts[2] + "." + parts[3] + "." + parts[4] + "." + parts[5];
							String NT_GATEWAY = parts[6] + "." + parts[7] + "." + parts[8] + "." + parts[9];
							String NT_MASK = parts[10] + "." + parts[11] + "." + parts[12] + "." + parts[13];
							Log.i(LOG_TAG, "- - - - - - -> IP Local del NT:" + NT_IP);
							Log.i(LOG_TAG, "- - - - - - -> Gateway del NT:" + NT_GATEWAY);
							Log.i(LOG_TAG, "- - - - - - -> Mask del NT:" + NT_MASK);
							//We just update the IP, so we don't have to do it manually
							try
							{
								ContentValues values = new ContentValues();
								values.put("mainUrl",NT_IP);
								values.put("mainGateway",NT_GATEWAY);
								values.put("mainMask", NT_MASK);
								// With no where clause, the update applies to every row of
								// General.
								application.getDb().update("General",values,null,null);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								Log.i(LOG_TAG, "(!)--------- ERROR: No se ha actualizado la IP Local del NT en la DB");
							}

							String NT_SERVER_IP = parts[30] + "." + parts[31] + "." + parts[32] + "." + parts[33];
							// The server address held by the unit is compared as text against the
							// fixed address. When it differs, the fixed address is written to the
							// unit.
							if (!NT_SERVER_IP.equals("203.0.113.10"))
							{
								//Obtain new IP as array
								String[] alarmipArray = ipToArray("203.0.113.10");

								//Update IP of NT
								response = connection.sendDataAndRcvResp("OPW3877,3881," + alarmipArray[0] + "," + alarmipArray[1] + "," + alarmipArray[2] + "," + alarmipArray[3] + "/", 3, 5000);
								if (response == null) {
									//Timeout, no response received
									Log.i(LOG_TAG, "[!] ERROR: Actualizando IP del servidor - - -");
									return Constants.ServerRespCode.CONN_ERR;
								}
								else if (!response.startsWith("OPOK")) {
									Log.i(LOG_TAG, "[!] ERROR: Actualizando IP del servidor - - -");
									return Constants.ServerRespCode.CONN_ERR;
								}
								else {//OK = IP actualizada
									Log.i(LOG_TAG, "CAMBIADA LA IP del servidor :)");
									//Update the last version value
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
									// lastVersion is stored as 12 only after the unit accepts the
									// write, or, in the else branch, when no write was needed.
									preferences.edit().putInt("lastVersion", 12).commit();

									//Activar el envio de datos al servidor
									Log.i(LOG_TAG, "Activando el envío de datos al servidor");
									// Data sending is enabled only after the server address was
									// changed here.
									response = connection.sendDataAndRcvResp("OPMW3898,1/", 3, 5000);
									if (response == null) {
										//Timeout, no response received
										Log.i(LOG_TAG, "[!] ERROR: Activando el envío de datos al servidor - - -");
										return Constants.ServerRespCode.CONN_ERR;
									}
									else {
										Log.i(LOG_TAG, "Activado el envío de datos al servidor :)");
									}
								}
							}
							else
							{
								//Update the last version value
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
								preferences.edit().putInt("lastVersion", 12).commit();
							}
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 39://Download Camera IPS
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] cameraInfo = response.split(",");
							// The list wraps the array, so it has a fixed size. Case 40 appends to
							// it with addAll, which can throw UnsupportedOperationException on
							// such a list.
							setIpCameras(Arrays.asList(cameraInfo));
							// When this is set, the FTP port is read after the loop.
							cameraLoopCompletedFlag = true;
						}
						//Fewer than 120 entries: there is nothing more to request in the next OPS
						if(response.split(",").length <= 2 || response.split(",").length < 120)
						{
							i++;//Skip next OPS
							h.sendEmptyMessage(26);
						}
					}
					else
					{
						// When the reply is rejected, OPS40 to OPS42 are skipped. Together with
						// the loop increment, i moves from 39 to 43, and nothing is returned.
						i=i+3;
					}
					// Message 26 is sent here on every path, so the short-list path above sends it
					// twice.
					h.sendEmptyMessage(26);
				}break;
				case 40://Download Camera IP extra
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] cameraInfo = response.split(",");
							// This call appends rather than replaces, so the list must already
							// hold the OPS39 entries.
							ipCameras.addAll(Arrays.asList(cameraInfo));
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 41://Download Camera Zones
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] cameraZonesInfo = response.split(",");
							// This has the same fixed-size list as ipCameras, and case 42 appends
							// to it.
							setCameraZones(Arrays.asList(cameraZonesInfo));
						}
						else
							h.sendEmptyMessage(26);
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 42://Download Camera Zones extra
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] cameraZonesInfo = response.split(",");
							cameraZones.addAll(Arrays.asList(cameraZonesInfo));
						}
						DataBaseHelper db = myDataBaseHelper;

						// Cameras and zones pair by index, so the two lists must have the same
						// length. If they differ, the clone returns OPER and no camera is written.
						if(ipCameras.size()==cameraZones.size())
						{
							//Check if we already have this cameras in DB. If some camera stored in DB is no longer being reported we will delete it at the end
							List<Camera> camInDb = db.getAllCameras();
							boolean add;

							//Insert every camera in the database
							String fullIP = Camera.get3FirstIPFields(db.getNexhoNTIpAddress())+".";

							for(int index = 0;index < ipCameras.size();index++)
							{
								String ipEnd = ipCameras.get(index);
								String camZone = cameraZones.get(index);
								int code = Integer.parseInt(camZone);
								String full = fullIP + ipEnd;

								add = true;
								// A zone code of 0 means the camera at that address is deleted
								// rather than added.
								if (code==0)
								{
									//There's a camera in the database associated to this IP address, delete it
									db.deleteCamera(full);
									add = false;
								}
								else
								{
									if(db.cameraExists(full,code))
										add = false;
								}

								try {
									if(add) {
										// The port is BASE_PORT plus the last IP field. For
										// example, a last field of 25 gives BASE_PORT + 25.
										int port = Camera.BASE_PORT + Integer.parseInt(ipCameras.get(index));
										String name = application.getString(R.string.camera_name_unknown);
										String pwd = Camera.DEFAULT_PWD;//We assume cameras have default PWD
										//We need to create a zone for the new camera
										String zoneName = "Z" + code;
										// A zone object is built for the camera with the name "Z"
										// and its code, for example "Z3".
										Zone assocZone = new Zone(code, zoneName);
										Camera cam = new Camera(0L, null, full, 0, name, pwd, port, 0, null, null, assocZone);
										db.insert(cam);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							//Check if we have cameras in the Database that are no longer being reported, so we can delete them
							for(Camera cam: camInDb)
							{
								boolean found = false;
								for(int index = 0;index < ipCameras.size();index++)
								{
									String ipEnd = ipCameras.get(index);
									String camZone = cameraZones.get(index);
									String full = fullIP + ipEnd;

									// A stored camera is kept only if both its address and its
									// zone code match a reported pair.
									if(cam.getIpAddress().equals(full) && cam.getAssociatedZone().getCode() == Integer.parseInt(camZone)){
										found = true;
										break;
									}
								}
								if(!found)//Not reported any more, delete it
									db.delete(cam);
							}

						}
						else
						{
							Log.e(LOG_TAG, "Recibidas " + ipCameras.size() + " cámaras y " + cameraZones.size() + " zonas");
							return Constants.ServerRespCode.OPER;
						}
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				case 43://Download NT P&P server info
				{
					String[] parts;
					int nodeServerToUseVal = 0;
					parts = response.split(",");
					// Units that do not support OPS43 reply "OPER". For them, register 4417 is
					// read directly instead of failing the clone.
					if (!response.startsWith("OPER"))//This request is not supported by all devices
					{
						if(response.startsWith("OPOK" + ",OPS43,")) {
							Log.d(LOG_TAG, "[OPS43]:  "+response);

							//Guardar el Flag del NodeServerToUse
							String nodeServer = parts[6];
							if ("1".equals(nodeServer))
								nodeServerToUseVal = 1;
							else
								nodeServerToUseVal = 0;

							//Check P&P server IP
							String actualServerIP = parts[7]+"."+parts[8]+"."+parts[9]+"."+parts[10];
							// When the unit's P&P server differs from the fixed address, the
							// configuration is rewritten below with the flag forced to 0, and the
							// unit is restarted at the end.
							if( !actualServerIP.equals("203.0.113.20")) {
								ppChanged = true;
								nodeServerToUseVal = 0;
							}
						}
						else
						{
							ppChanged = false;
							nodeServerToUseVal = 0;
						}
					}
					else//Obtain IP addresses in another way
					{
						Log.d(LOG_TAG, " Se trata de un NT que no responde al comando OPS43/. Comprobamos las IP´s directamente");
						// This request is sent without the trailing "/".
						response = connection.sendDataAndRcvResp("OPMR4417", 3, 5000);
						if ((response==null) || (!response.startsWith("OPOK"))) {
							Log.d(LOG_TAG, "[!] ERROR: - - - Respuesta incorrecta al comando: OPMR4417");
							return Constants.ServerRespCode.CONN_ERR;
						}
						else
						{
							parts = response.split(",");

							// Only the first octet field is compared. Any value other than "203"
							// counts as a change.
							if(!parts[1].equals("203"))
							{
								Log.d(LOG_TAG, "Las IP´s del NT no son correctas. Las actualizamos.");
								ppChanged = true;
							}
						}
					}

					try
					{
						ContentValues values = new ContentValues();
						Log.d(LOG_TAG, "### P&P SERVER TO USE:  "+nodeServerToUseVal);
						// nodeServerToUse is stored even when the unit does not support OPS43. In
						// that case it is 0.
						values.put("nodeServerToUse",nodeServerToUseVal);
						application.getDb().update("General", values, null, null);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Log.d(LOG_TAG, "(!)--------- ERROR: No se ha actualizado la IP Local del NT en la DB");
						return Constants.ServerRespCode.OPER;
					}


					if(ppChanged)
					{
						// The dots become commas, so each address is sent as four separate fields
						// over the range 4416 to 4429, followed by "40,3" after each address.
						String cmd = "OPW4416,4429," + nodeServerToUseVal + "," + "203.0.113.20".replace('.',',') + ",40,3," + "203.0.113.30".replace('.',',') + ",40,3/";
						Log.i(LOG_TAG, "****** ACTUALIZANDO LAS IPs DE LOS SERVIDORES P&P: " + cmd);
						response = connection.sendDataAndRcvResp(cmd, 3, 5000);//Write new configuration in NT
						if ((response==null) || (!response.startsWith("OPOK"))) {
							Log.d(LOG_TAG, "[!] ERROR: Actualizando IP de los servidores P&P - - -");
							return Constants.ServerRespCode.CONN_ERR;
						}
					}
					h.sendEmptyMessage(26);
				}break;
				case 44://Download PSData for blinds
				{
					boolean ok=false;
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] PSData = response.split(",");
							setPSdataModules(PSData);
							ok = true;
						}
					}

					//No PSdata received: set 0 for every blind
					if(!ok && blindModules!=null)
					{
						List<String> defaultPS = Collections.nCopies(blindModules.length,"0");
						psdataModules = defaultPS.toArray(new String[0]);
						Log.i(LOG_TAG, "(DEFAULT) PSdata=0");
					}
					Log.i(LOG_TAG, "PSdata: " + Arrays.toString(psdataModules));
					h.sendEmptyMessage(26);
				}break;
				case 45:
				{
					//Globalprog es el último y no es imprescindible, así que no detenemos la sincronización si da error
					boolean ok=false;
					// This step never fails the clone. It falls back to defaults instead.
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)) && response.split(",").length > 2)
					{
						response = response.substring("OPOK".length()+command.length()+2);
						setGlobalProgs(response.split(","));
						ok = true;
					}

					if (!ok) {
						// The default is 96 zeros.
						List<String> defaultGlobalProg = Collections.nCopies(96, "0");
						globalProgsVal = defaultGlobalProg.toArray(new String[0]);
						Log.i(LOG_TAG, "(DEFAULT) GlobalProgs=0");
					}
					Log.i(LOG_TAG, "GlobalProgs: " + Arrays.toString(globalProgsVal));
					h.sendEmptyMessage(26);
				}break;
				default:
				break;
			}
			i++;
		}

		//If any camera was in the list, do it's configuration now
		if(cameraLoopCompletedFlag) {

			//Download FTP port (OPMR4388+OPMR4389)
			command = "OPMR4388";
			// The port arrives in two halves (4388 and 4389) that are joined as text, not added.
			// For example, "12" and "34" give 1234.
			response = application.getConnection().sendDataAndRcvResp(command + "/", 3, 5000);
			if (response == null) {
				//Timeout, no response received
				return Constants.ServerRespCode.CONN_ERR;
			}
			if (response.startsWith("OPOK")) {
				// The cut skips "OPOK" and the separator after it.
				String ftpPort = response.substring("OPOK".length() + 1);

				//Download second part of the FTP port
				command = "OPMR4389";
				response = application.getConnection().sendDataAndRcvResp(command + "/", 3, 5000);
				if (response == null) {
					//Timeout, no response received
					return Constants.ServerRespCode.CONN_ERR;
				}
				if (response.startsWith("OPOK")) {
					ftpPort += response.substring("OPOK".length() + 1);
					try {
						int fullPort = Integer.parseInt(ftpPort);
						//Save in preferences
						SharedPreferences.Editor editor = Prefs.get(application).edit();
						editor.putInt("camera_ftp_port", fullPort);
						editor.commit();
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
						// A port that is not a number fails the whole clone with OPER.
						return Constants.ServerRespCode.OPER;
					}
				} else {
					//No need to display any message
					return Constants.ServerRespCode.OPER;
				}
			} else {
				//No need to display any message
				return Constants.ServerRespCode.OPER;
			}
		}

		//Set current values of the modules accordingly
		if(!setCurrentStatus())
			return Constants.ServerRespCode.APP_ERROR;

		try {
			ContentValues values = new ContentValues();

			//If P&P changed, increment the synchronization ID
			if(ppChanged)
				tempSyncID++;

			//Store the synchronization ID
			values.put("synchronizationID", tempSyncID);
			// A failed update is only logged and does not change the result.
			int rowsAffected = application.getDb().update("General", values, null, null);
			if (rowsAffected <= 0)
				Log.d(LOG_TAG, "[!] ERROR: Actualizando la BASE DE DATOS - - -");
		} catch (Exception e) {
			e.printStackTrace();
		}

		//Reiniciar unidad en caso de haber cambiado datos de P&P
		if (ppChanged) {
			Log.d(LOG_TAG, "P&P change:" + response);
			// Only a unit whose P&P configuration was rewritten is restarted. SHOW_ALERTBOX
			// replaces OK in that case, so the caller can warn the user.
			response = connection.sendDataAndRcvResp("OPNE/", 3, 5000);
			if ((response!=null) && (response.startsWith("OPOK"))) {
				Log.d(LOG_TAG, "P&P NT reset:" + response);
				return Constants.ServerRespCode.SHOW_ALERTBOX;
			}
			else {
				Log.d(LOG_TAG, "[!] ERROR: Al reiniciar el NT - - -");
				return Constants.ServerRespCode.CONN_ERR;
			}
		}

		return Constants.ServerRespCode.OK;
	}
}
