/*
 * Runs a controller sync over the application's UDP connection. cloneInfo walks request numbers 1
 * to MAX_OPS: it keeps list replies in the array fields and writes scene, camera and network
 * settings straight to the database. It then has setCurrentStatus rebuild the remaining tables
 * from those arrays inside one transaction. startInitialInstallation first finds the controller,
 * either from a broadcast on port 6653 or at a guessed Wi-Fi address, and seeds the General row
 * and connection settings. cloneInfoFromAnotherApp instead receives an XML export from another
 * device on UDP port 6654, acknowledges it, renames existing rows and replaces heating programs
 * from it. The table methods share the mCursor field and the tempSyncID value that
 * updateTableGeneral fills in.
 */
package com.tallelix.myvario;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.programs.Program;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.ParseXMLHandler;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.Scene;
import com.tallelix.myvario.utils.dbentities.Sensor;
import com.tallelix.myvario.utils.dbentities.Zone;
import java.io.IOException;
import java.io.StringReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Clones the controller's configuration into the app with a fixed series of numbered "OPS"
 * requests, keeping downloaded lists in fields and writing scenes, cameras and settings to the
 * database.
 *
 * Rebuilds the local configuration tables from arrays received during cloning; each array holds
 * decimal strings and must be parsed before use.
 *
 * Copies the zone, load and sensor lists into the database tables, one method per table. Each
 * method returns false on the first failed insert or update and true otherwise. A null list means
 * nothing to copy, so that method returns true.
 */
public class CloningManager {
	
	private String LOG_TAG = "CloningManager";

	/**Contenedores temporales de los datos intermedios*/
	// Array Constantes.
	private String[] general = new String[0];

	// Array variables.
	private String[] zones = new String[0];
	/**
	 * Per-zone counts of type 199 modules, one decimal string per entry of zones and in the same
	 * order. updateTableModule parses entry i as the count for zone i, so this array must hold at
	 * least as many entries as zones, or that method throws and setCurrentStatus reports failure.
	 */
	private String[] tempModules = new String[0];
	/**
	 * Per-zone counts of type 201 modules, read by updateTableModule with the same index as zones.
	 */
	private String[] lightModules = new String[0];
	/**
	 * Per-zone counts of type 202 modules. updateTableModule adds one Module row and one PSdata
	 * row per counted module. Case 44 uses this array's length to size the default PS data when
	 * the controller sends none.
	 */
	private String[] blindModules = new String[0];
	/**
	 * Per-zone PS values. updateTableModule reads them with the zone index, not the module index,
	 * so every blind module in a zone gets that zone's entry. Case 44 fills the array with one "0"
	 * per blind entry when no data arrives.
	 */
	private String[] psdataModules = new String[0];
	/**
	 * Flat list of triples for the 32 global programs: day, hour, and a packed value holding
	 * minutes and an order bit. updateTableGlobalProgs reads entries 0 to 95, which is why case 45
	 * falls back to exactly 96 zeros.
	 */
	private String[] globalProgsVal = new String[0];
	/**
	 * Load zone identifiers from request 6. updateTableZoneLoad turns them into ZoneLoad rows, and
	 * entry i pairs with moduleLoads[i].
	 */
	private String[] zoneLoads = new String[0];
	/**
	 * Counts of type 200 load modules, entry i belonging to zoneLoads[i]. updateTableModuleLoad
	 * inserts that many ModuleLoad rows for the matching load zone.
	 */
	private String[] moduleLoads = new String[0];
	/**
	 * Per-zone sensor state for module type 211. In updateTableSecurityModule a state of 1 or 2
	 * keeps or creates the zone's SecurityModule row, and any other value deletes it.
	 */
	private String[] presenceModules = new String[0];
	/**
	 * Per-zone state for module type 212, handled by the same 1-or-2 rule as presenceModules.
	 */
	private String[] floodModules = new String[0];
	/**
	 * Per-zone state for module type 213, same rule.
	 */
	private String[] fireModules = new String[0];
	/**
	 * Per-zone state for module type 214, same rule.
	 */
	private String[] gasModules = new String[0];
	// Módulos genéricos
	private String[] generic1 = new String[0];
	/**
	 * Together with generic1 above, generic2 to generic6 hold per-zone states for module types 225
	 * to 230 in that order, all applied by the same 1-or-2 rule in updateTableSecurityModule.
	 */
	private String[] generic2 = new String[0];
	private String[] generic3 = new String[0];
	private String[] generic4 = new String[0];
	private String[] generic5 = new String[0];
	private String[] generic6 = new String[0];
	//Lista de camaras IP
	private List<String> ipCameras = new ArrayList<>();
	//Lista de utilización de Camaras IP en zonas
	private List<String> cameraZones = new ArrayList<>();

	/**
	 * Supplies the UDP connection, the database, the database helper and the string resources used
	 * by every method here.
	 */
	private NexhoApplication application;
	/**Cursor para el acceso a las tablas de la base de datos*/
	private Cursor mCursor;
	/**
	 * Parsed from general[1] by updateTableGeneral while setCurrentStatus runs. cloneInfo then
	 * adds 1 when the P&P settings changed and writes the value to General, so it only holds the
	 * controller's ID after setCurrentStatus has run.
	 */
	private int tempSyncID;
	/**
	 * Used for preferences, string lookups and system services, next to the application object.
	 */
	Context context;
	static final int MAX_OPS = 45;	// Number of OPS requests in the cloning loop

	/**
	 * Only stores the two references; no connection or database work happens until a method is
	 * called.
	 */
	public CloningManager(Context context, NexhoApplication application) {
		this.context = context;
		this.application = application;
	}

	/**
	 * Returns CONN_ERR when a request gets no reply. It returns OPER when a reply lacks the
	 * expected OPOK,OPS<n> prefix or has the wrong shape, and APP_ERROR when a scene insert or
	 * setCurrentStatus fails. SHOW_ALERTBOX means the P&P settings were rewritten and the
	 * controller accepted the restart request; otherwise the result is OK. No transaction wraps
	 * this loop, so rows written by steps before an error return stay in the database. Handler h
	 * receives empty message 26 as steps complete.
	 */
	public Constants.ServerRespCode cloneInfo(Handler h)
	{
		UDPConnection connection = application.getConnection();
		DataBaseHelper myDataBaseHelper = application.getDbHelper();
		// Request counter. Each pass ends with i++ at the bottom of the loop, and case 39 may add
		// more to skip requests.
		int i=1;
		String command;
		String response = "";
		// Set only when request 39 returned camera entries; it gates the FTP port download after
		// the loop.
		boolean cameraLoopCompletedFlag = false;
		// Set by case 43 when the controller's P&P server settings differ from the fixed ones. It
		// triggers the settings rewrite, the sync ID increment and the final restart request.
		boolean ppChanged = false;

		while(i<=MAX_OPS){
			// Builds OPS1 to OPS45. For i of 10 or more the command has five characters, which the
			// substring offsets below handle by using command.length() instead of a fixed number.
			command = "OPS" + String.valueOf(i);
			// Every request ends with "/" and uses the same arguments 3 and 5000 as the other
			// calls in this method.
			response = connection.sendDataAndRcvResp(command + "/", 3, 5000);
			// A missing reply aborts the whole clone at once, whichever request it was.
			if(response==null)//Connection Error
				return Constants.ServerRespCode.CONN_ERR;
			switch(i){
				case 1://Donwload general variables
				{
					// Only a reply echoing this exact request number counts as success; anything
					// else stops the clone with OPER.
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						// Skips "OPOK" plus the command plus one comma, but keeps the comma before
						// the first value. For "OPOK,OPS1,7,0" the offset is 4+4+1 = 9, leaving
						// ",7,0", so split gives an empty general[0] and the first value lands in
						// general[1], where updateTableGeneral reads it.
						response = response.substring("OPOK".length()+command.length()+1);
						// Only stored here; updateTableGeneral parses it into the General table
						// later.
						setGeneral(response.split(","));
						// Empty message 26 goes to the caller's handler after each completed step.
						h.sendEmptyMessage(26);
					}
					else
					{
						//No need to display any message
						return Constants.ServerRespCode.OPER;
					}
				}break;
				// Zone identifiers. Their order defines the index used by every per-zone array
				// downloaded in requests 3 to 17.
				case 2://Donwload zones
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						// More than two fields means at least one value follows "OPOK" and "OPS2".
						// A bare "OPOK,OPS2" leaves the previous array, initially empty, in place
						// and still counts as success.
						if(response.split(",").length > 2){
							// This offset skips the comma as well: "OPOK,OPS2,3,5" gives 4+4+2 =
							// 10, leaving "3,5" and the zone list {"3","5"}.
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
				// Number of type 199 modules per zone, consumed by updateTableModule.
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
				// Number of type 201 modules per zone, consumed by updateTableModule.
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
				// Number of type 202 modules per zone. Its length also sizes the default PS data
				// in case 44.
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
				// Load zone identifiers; moduleLoads from the next request is indexed in parallel
				// with them.
				case 6://Donwload zone loads
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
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
				// Per load zone counts of type 200 modules, consumed by updateTableModuleLoad.
				case 7://Donwload module loads
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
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
				// Per-zone state for type 211 sensors, applied by updateTableSecurityModule.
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
				// Per-zone state for type 212 sensors.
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
				// Per-zone state for type 213 sensors.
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
				// Per-zone state for type 214 sensors.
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
				// Requests 12 to 17 fill generic1 to generic6, which updateTableSecurityModule
				// maps to module types 225 to 230.
				case 12://Donwload generic modules1
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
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
				// Last of the per-zone arrays. From here on each case writes the database directly
				// instead of storing an array.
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
				// Scene replies are not stripped: data keeps "OPOK" and "OPS18" in slots 0 and 1.
				// An accepted reply therefore has exactly 98 fields, 2 of header and 32 triples,
				// and any other count with data ends the clone with OPER.
				case 18://Download presence scene data
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						// Both scene item tables are emptied only here, before cases 19 to 37 add
						// their items, whether or not this reply carries data. Moving this delete
						// into a later case would wipe the items that earlier cases inserted.
						application.getDb().delete("SceneItem",null,null);
						application.getDb().delete("SceneItemLoad",null,null);
						if(response.split(",").length > 2){
							String[] data = response.split(",");

							//Some scene data received, update database
							if(data.length==98)
							{
								// One ContentValues is reused. It holds the scene columns only
								// while the scene row is created, and it is cleared before each
								// item row is filled.
								ContentValues values = new ContentValues();
								// Stays false if all 32 zone codes are zero. In that case the type
								// 211 scene row is removed after the loop.
								boolean sceneExistsInNT = false;
								//Entries come in groups of three: zone code first, value third
								for(int j=2;j<98;j = j + 3)
								{
									// Each triple is a zone code, a middle field that is not read,
									// and the value at j+2. j runs 2, 5, ..., 95, so the last
									// triple reads data[97].
									int zoneCode = Integer.parseInt(data[j]);
									// A zone code of 0 marks an empty slot and adds nothing.
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										// The helper returns the scene's row id, and any result
										// below 1 counts as not found. After the first member
										// creates the scene, later members find that same row, so
										// only one type 211 scene row is made.
										long identifier = myDataBaseHelper.sceneAlreadyExists(211);
										//The scene does not exists, create it before adding this item
										if(identifier<1)
										{
											values.put("name", application.getString(R.string.sensor_presence));
											values.put("sceneType", 211);
											// Insert returns the new row id, or -1 on failure,
											// which ends the clone with APP_ERROR.
											identifier = application.getDb().insert("Scene", null, values);
											if(identifier<0)
												return Constants.ServerRespCode.APP_ERROR;
										}
										values.clear();

										// The 32 triples fall into four groups of eight by
										// position. j from 2 to 23 gives type 199 items, 26 to 47
										// type 200 load items, 50 to 71 type 201 and 74 to 95 type
										// 202.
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
											// Type 200 load items are the only ones stored in
											// SceneItemLoad; the other three groups go to
											// SceneItem.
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

								// Removes a stored type 211 scene when the controller reports no
								// members for it.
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
				// Same layout and rules as case 18, for scene type 212 named from
				// R.string.sensor_flooding. The item tables are not emptied again here, so these
				// items join those written by case 18.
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
										// Looked up for every member, so the row created for the
										// first member is reused by the rest.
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
								// Drops the type 212 scene when no zone code in the reply was
								// nonzero.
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
				// Same handling for scene type 213, named from R.string.sensor_fire.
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
								// Drops the type 213 scene when no member was reported.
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
				// Same handling for scene type 214, named from R.string.sensor_gas.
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
				// Requests 22 to 27 carry scene types 225 to 230, the same numbers used as sensor
				// module types in updateTableSecurityModule. This one is type 225, named from
				// R.string.scene_generec1.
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
				// Scene type 226, named from R.string.scene_generec2; identical handling.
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
				// Scene type 227, named from R.string.scene_generec3; identical handling.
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
				// Scene type 228, named from R.string.scene_generec4; identical handling.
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
				// Scene type 229, named from R.string.scene_generec5; identical handling.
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
				// Scene type 230, named from R.string.scene_generec6; this is the last typed scene
				// request.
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
				// Requests 28 to 37 carry the ten general scenes. They all use sceneType 0 and are
				// told apart by identifierGeneralScene 1 to 10, which equals i - 27.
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
								// int here because generalSceneAlreadyExists returns int; the
								// insert result below is cast to match.
								int identifier;
								boolean sceneExistsInNT = false;
								//Insert every scene member in DB
								for(int j=2;j<98;j = j + 3)
								{
									int zoneCode = Integer.parseInt(data[j]);
									if(zoneCode!=0) {
										sceneExistsInNT = true;
										// Looks up sceneType 0 with identifierGeneralScene 1
										// through the local helper rather than the database
										// helper.
										int ident = generalSceneAlreadyExists(1);
										//The scene does not exists, create it before adding this item
										if(ident<1)
										{
											// identifierGeneralScene is also the key
											// cloneInfoFromAnotherApp matches when it renames
											// general scenes.
											values.put("identifierGeneralScene",1);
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
								// The delete matches both columns, so only general scene 1 is
								// removed and the other general scenes stay.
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
				// General scene 2; identical handling with identifier 2.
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
				// General scene 3; identical handling with identifier 3.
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
				// General scene 4; identical handling with identifier 4.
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
				// General scene 5; identical handling with identifier 5.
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
				// General scene 6; identical handling with identifier 6.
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
				// General scene 7; identical handling with identifier 7.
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
				// General scene 8; identical handling with identifier 8.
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
				// General scene 9; identical handling with identifier 9.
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
				// General scene 10, the last scene request; identical handling with identifier 10.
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
						// Unlike the list requests, fields are read by fixed position from the
						// unstripped reply, so parts[0] and parts[1] are the header.
						String[] parts = response.split(",");
						// At least 36 fields are needed because the highest index read is 33.
						// Shorter replies skip all address handling but still count as success.
						if (parts.length > 35) {
							// Fields 2 to 5 form the local address, 6 to 9 the gateway and 10 to
							// 13 the mask, each group joined with dots.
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
								// An update with no selection touches every General row. A failure
								// here is only logged, and the clone goes on.
								application.getDb().update("General",values,null,null);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								Log.i(LOG_TAG, "(!)--------- ERROR: No se ha actualizado la IP Local del NT en la DB");
							}

							// Fields 30 to 33 form the server address the controller reports.
							String NT_SERVER_IP = parts[30] + "." + parts[31] + "." + parts[32] + "." + parts[33];
							// When the reported address differs from the fixed one in the code,
							// ipToArray splits the fixed address into four decimal fields and
							// OPW3877,3881 writes them. No reply, or a reply not starting with
							// OPOK, ends the clone with CONN_ERR.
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
									// lastVersion becomes 12 once the rewrite is confirmed here,
									// or directly in the else branch when the address already
									// matched.
									preferences.edit().putInt("lastVersion", 12).commit();

									//Activar el envio de datos al servidor
									Log.i(LOG_TAG, "Activando el envío de datos al servidor");
									// Only a missing reply counts as failure for this request; any
									// reply text is accepted.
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
				// Camera address endings may span two requests. A reply with 120 or more values
				// lets request 40 fetch the rest.
				case 39://Download Camera IPS
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							// Strips the header and comma, leaving only values, so the counts
							// below are the number of camera entries.
							response = response.substring("OPOK".length()+command.length()+2);
							String[] cameraInfo = response.split(",");
							// A growable copy, because case 40 appends to it with addAll.
							setIpCameras(new ArrayList<>(Arrays.asList(cameraInfo)));
							// Only a reply carrying data enables the FTP port step after the loop.
							cameraLoopCompletedFlag = true;
						}
						//Fewer than 120 entries: there is nothing more to request in the next OPS
						if(response.split(",").length <= 2 || response.split(",").length < 120)
						{
							// Example: 30 entries is under 120, so i becomes 40 here and 41 after
							// the loop's i++, skipping request 40. With no data, "OPOK,OPS39"
							// splits into 2 fields and the same skip happens.
							i++;//Skip next OPS
							h.sendEmptyMessage(26);
						}
					}
					else
					{
						// Any reply other than OPOK,OPS39 skips requests 40, 41 and 42. i goes
						// from 39 to 42 and the loop's i++ moves it to 43, so the camera rows in
						// the database are left unchanged.
						i=i+3;
					}
					h.sendEmptyMessage(26);
				}break;
				case 40://Download Camera IP extra
				{
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)))
					{
						if(response.split(",").length > 2){
							response = response.substring("OPOK".length()+command.length()+2);
							String[] cameraInfo = response.split(",");
							// Appends to the list set in case 39, which was copied into a growable
							// ArrayList for this.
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
							// Growable as well, because case 42 appends to it.
							setCameraZones(new ArrayList<>(Arrays.asList(cameraZonesInfo)));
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
							// Extra zone entries are appended so that cameraZones lines up index
							// by index with ipCameras.
							cameraZones.addAll(Arrays.asList(cameraZonesInfo));
						}
						DataBaseHelper db = myDataBaseHelper;

						// Camera i's address ending pairs with zone i. A count mismatch ends the
						// clone with OPER before any camera row changes.
						if(ipCameras.size()==cameraZones.size())
						{
							//Check if we already have this cameras in DB. If some camera stored in DB is no longer being reported we will delete it at the end
							List<Camera> camInDb = db.getAllCameras();
							boolean add;

							//Insert every camera in the database
							String fullIP = Camera.get3FirstIPFields(db.getNexhoNTIpAddress())+".";

							// For each pair, zone 0 deletes the camera with that address, an
							// address already stored with the same zone is left alone, and any
							// other pair is inserted as a new camera.
							for(int index = 0;index < ipCameras.size();index++)
							{
								String ipEnd = ipCameras.get(index);
								String camZone = cameraZones.get(index);
								// The zone entry is parsed before the try below, so a non-numeric
								// entry throws out of cloneInfo here.
								int code = Integer.parseInt(camZone);
								// The full address is the first three fields of the controller's
								// stored address plus this ending.
								String full = fullIP + ipEnd;

								add = true;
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
										// The port is Camera.BASE_PORT plus the numeric address
										// ending; an ending of 50 gives BASE_PORT + 50.
										int port = Camera.BASE_PORT + Integer.parseInt(ipCameras.get(index));
										String name = application.getString(R.string.camera_name_unknown);
										String pwd = Camera.DEFAULT_PWD;//We assume cameras have default PWD
										//We need to create a zone for the new camera
										String zoneName = "Z" + code;
										// The zone named "Z" plus the code is attached to the
										// Camera object handed to db.insert.
										Zone assocZone = new Zone(code, zoneName);
										Camera cam = new Camera(0L, null, full, 0, name, pwd, port, 0, null, null, assocZone);
										db.insert(cam);
									}
								} catch (Exception e) {
									// A failed insert is printed, and the loop moves on to the
									// next camera.
									e.printStackTrace();
								}
							}

							//Check if we have cameras in the Database that are no longer being reported, so we can delete them
							for(Camera cam: camInDb)
							{
								// camInDb was read before the loop above, so it still lists the
								// cameras that existed when this request started.
								boolean found = false;
								for(int index = 0;index < ipCameras.size();index++)
								{
									String ipEnd = ipCameras.get(index);
									String camZone = cameraZones.get(index);
									String full = fullIP + ipEnd;

									// A stored camera is kept only if some pair has both its full
									// address and its zone code; otherwise it is deleted below.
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
				// Unlike the other cases, this one does not require an OPOK prefix; only a reply
				// starting with OPER takes the fallback branch.
				case 43://Download NT P&P server info
				{
					String[] parts;
					int nodeServerToUseVal = 0;
					parts = response.split(",");
					if (!response.startsWith("OPER"))//This request is not supported by all devices
					{
						// The flag is read from field 6 and the server address from fields 7 to 10
						// of the unstripped reply.
						if(response.startsWith("OPOK" + ",OPS43,")) {
							Log.d(LOG_TAG, "[OPS43]:  "+response);

							//Guardar el Flag del NodeServerToUse
							String nodeServer = parts[6];
							// Only the text "1" selects 1; any other value stores 0.
							if ("1".equals(nodeServer))
								nodeServerToUseVal = 1;
							else
								nodeServerToUseVal = 0;

							//Check P&P server IP
							String actualServerIP = parts[7]+"."+parts[8]+"."+parts[9]+"."+parts[10];
							// A server address other than the fixed one marks P&P as changed and
							// forces the flag to 0 for the rewrite below.
							if( !actualServerIP.equals("203.0.113.20")) {
								ppChanged = true;
								nodeServerToUseVal = 0;
							}
						}
						else
						{
							// Replies that are neither OPER nor OPOK,OPS43 change nothing and
							// store flag 0.
							ppChanged = false;
							nodeServerToUseVal = 0;
						}
					}
					else//Obtain IP addresses in another way
					{
						Log.d(LOG_TAG, " Se trata de un NT que no responde al comando OPS43/. Comprobamos las IP´s directamente");
						// The fallback sends OPMR4417. No reply, or a reply not starting with
						// OPOK, ends the clone with CONN_ERR.
						response = connection.sendDataAndRcvResp("OPMR4417", 3, 5000);
						if ((response==null) || (!response.startsWith("OPOK"))) {
							Log.d(LOG_TAG, "[!] ERROR: - - - Respuesta incorrecta al comando: OPMR4417");
							return Constants.ServerRespCode.CONN_ERR;
						}
						else
						{
							parts = response.split(",");

							// The first value field is compared with a fixed text, and any other
							// value marks P&P as changed. The flag stays 0 on this path.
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
						// The flag is written to every General row on every path. A database error
						// here ends the clone with OPER.
						values.put("nodeServerToUse",nodeServerToUseVal);
						application.getDb().update("General", values, null, null);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Log.d(LOG_TAG, "(!)--------- ERROR: No se ha actualizado la IP Local del NT en la DB");
						return Constants.ServerRespCode.OPER;
					}


					// The controller is only rewritten when its settings differed; the same flag
					// also drives the sync ID increment and the restart after the loop.
					if(ppChanged)
					{
						// Writes the flag and the two fixed server addresses. replace turns each
						// dotted address into four comma-separated fields, and ",40,3" follows
						// each one.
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
					// ok stays false unless the reply echoes OPS44 and carries values, so an error
					// reply falls back to defaults instead of stopping the clone.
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
						// Example: blindModules with 4 entries gives psdataModules
						// {"0","0","0","0"}, one entry per zone index read by updateTableModule.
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
					if(response.startsWith("OPOK,OPS" + String.valueOf(i)) && response.split(",").length > 2)
					{
						response = response.substring("OPOK".length()+command.length()+2);
						setGlobalProgs(response.split(","));
						ok = true;
					}

					if (!ok) {
						// 96 zeros make 32 programs of three values, the exact number of entries
						// updateTableGlobalProgs reads.
						List<String> defaultGlobalProg = Collections.nCopies(96, "0");
						globalProgsVal = defaultGlobalProg.toArray(new String[0]);
						Log.i(LOG_TAG, "(DEFAULT) GlobalProgs=0");
					}
					Log.i(LOG_TAG, "GlobalProgs: " + Arrays.toString(globalProgsVal));
					h.sendEmptyMessage(26);
				}break;
				// i only takes values 1 to 45 inside the loop, and each of them has its own case.
				default:
				break;
			}
			// Advances to the next request; any extra increments made by case 39 add to this one.
			i++;
		}

		//If any camera was in the list, do it's configuration now
		if(cameraLoopCompletedFlag) {

			//Download FTP port (OPMR4388+OPMR4389)
			command = "OPMR4388";
			// The port arrives in two parts, OPMR4388 then OPMR4389. A missing reply to either
			// gives CONN_ERR, and a reply not starting with OPOK gives OPER.
			response = application.getConnection().sendDataAndRcvResp(command + "/", 3, 5000);
			if (response == null) {
				//Timeout, no response received
				return Constants.ServerRespCode.CONN_ERR;
			}
			if (response.startsWith("OPOK")) {
				// Skips "OPOK" and one separator character, keeping the rest of the reply as text.
				String ftpPort = response.substring("OPOK".length() + 1);

				//Download second part of the FTP port
				command = "OPMR4389";
				response = application.getConnection().sendDataAndRcvResp(command + "/", 3, 5000);
				if (response == null) {
					//Timeout, no response received
					return Constants.ServerRespCode.CONN_ERR;
				}
				if (response.startsWith("OPOK")) {
					// The two parts are joined as text, not added. Replies whose text after the
					// first five characters is "21" and "00" give "2100", which is stored as 2100.
					ftpPort += response.substring("OPOK".length() + 1);
					try {
						// Combined text that is not a whole number ends the clone with OPER.
						int fullPort = Integer.parseInt(ftpPort);
						//Save in preferences
						SharedPreferences.Editor editor = Prefs.get(application).edit();
						editor.putInt("camera_ftp_port", fullPort);
						editor.commit();
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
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

		// setCurrentStatus has just parsed general[1] into tempSyncID, which this block depends
		// on. A failure in this block is only printed, and the clone continues.
		try {
			ContentValues values = new ContentValues();

			//If P&P changed, increment the synchronization ID
			if(ppChanged)
				tempSyncID++;

			//Store the synchronization ID
			values.put("synchronizationID", tempSyncID);
			// An update with no selection writes the ID into every General row. Zero rows affected
			// is logged but not treated as failure.
			int rowsAffected = application.getDb().update("General", values, null, null);
			if (rowsAffected <= 0)
				Log.d(LOG_TAG, "[!] ERROR: Actualizando la BASE DE DATOS - - -");
		} catch (Exception e) {
			e.printStackTrace();
		}

		//Reiniciar unidad en caso de haber cambiado datos de P&P
		if (ppChanged) {
			// response still holds the last reply received, whichever request produced it.
			Log.d(LOG_TAG, "P&P change:" + response);
			// OPNE/ is sent only after all tables are written. An OPOK reply turns the result into
			// SHOW_ALERTBOX for the caller; anything else gives CONN_ERR.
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

    /**
     * Splits a dotted address into four unsigned decimal strings for the OPW3877 command in case
     * 38.
     */
    private String[] ipToArray(String ip) {
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        byte[] ipAddr = addr.getAddress();
        String[] ipAddrInt = {"", "", "", ""};
        // Java bytes are signed, so & 0xFF turns a byte read as -64 back into 192 before it is
        // formatted.
        ipAddrInt[0] = Integer.toString(ipAddr[0] & 0xFF);
        ipAddrInt[1] = Integer.toString(ipAddr[1] & 0xFF);
        ipAddrInt[2] = Integer.toString(ipAddr[2] & 0xFF);
        ipAddrInt[3] = Integer.toString(ipAddr[3] & 0xFF);
        return ipAddrInt;
    }

    /*-----------------------------------------------------------------------------
    *
    * Función: cloneInfoFromAnotherApp
    *
    * Descripción: Recibo por UDP (puerto 6654) la información enviada por otra app, en
    *               paquetes de un máximo de 1500 bytes. Cuando la recibo entera respondo
    *               con un ACK y grabo los nombres de zonas, cargas, escenas y sensores, y
    *               los programas de calefacción.
    *
    *  Cada mensaje tiene sus campos separados por comas:
    *
    *  Campos 0, 1 y 4: vacíos.
    *  Campo 2: número de paquete.
    *  Campo 3: número total de paquetes (se lee en el paquete 0).
    *  Campo 5: fragmento del XML.
    */

    public Constants.ServerRespCode cloneInfoFromAnotherApp() {
        // The outer try only passes to rethrow$ whatever the inner handlers do not turn into a
        // result code.
        try {
            DatagramPacket packetReceived;
            // One 1500-byte buffer is reused for every packet; per the socket API, a longer
            // datagram is cut to the buffer size.
            byte[] buffer = new byte [1500];
            packetReceived = new DatagramPacket(buffer, buffer.length);
            DatagramSocket mDatagramSocket = null;
            boolean operationFinished = false;
            boolean primerPaquete = true;
            String xmlMessage = "";
            // numPaquetes stays -1 until packet 0 arrives. numPaqueteRecibido is the highest index
            // appended in order so far.
            int numPaquetes = -1;
            int numPaqueteRecibido = -1;

            try {
                mDatagramSocket = new DatagramSocket(6654);
                // The first packet may take up to 45 seconds; a timeout ends the method with
                // CONN_ERR.
                mDatagramSocket.setSoTimeout(45000);

                // Recibo los paquetes de forma correcta
                while (!operationFinished) {
                    // Tras el primer paquete solo espero 5 segundos por el siguiente
                    if (!primerPaquete) {
                        mDatagramSocket.setSoTimeout(5000);
                    }
                    mDatagramSocket.receive(packetReceived);
                    // Decodes only the received length as UTF-8, not the whole buffer.
                    String message = new String(packetReceived.getData(), 0,
                            packetReceived.getLength(), "UTF-8");
                    Log.i(LOG_TAG, "Paquete recibido: " + message);

                    String [] arrayMessages = message.split(",");

                    // A packet with five or fewer fields, or with text in fields 0, 1 or 4, ends
                    // reception with ER.
                    if (arrayMessages.length > 5 && arrayMessages[0].equals("") && arrayMessages[1].equals("") && arrayMessages[4].equals("") ) {
                        int numPaqueteActual = Integer.parseInt(arrayMessages[2]);

                        // Only packet 0 starts the transfer, and only once. Packets that arrive
                        // before it fail every branch and are dropped.
                        if (numPaqueteActual == 0 && numPaquetes == -1) {
                            numPaquetes = Integer.parseInt(arrayMessages[3]);
                            xmlMessage = arrayMessages[5];
                            Log.i(LOG_TAG, "Numero total de paquetes a recibir: " +
                                          numPaquetes);
                            numPaqueteRecibido = numPaqueteActual;

                        } else if (numPaqueteActual <= numPaqueteRecibido) {
                            Log.i(LOG_TAG, "Recibido paquete duplicado");
                        } else if (numPaqueteActual == numPaqueteRecibido + 1){
                            Log.i(LOG_TAG, "Recibido paquete: " +
                                    numPaqueteActual);
                            // Only the next index in sequence is appended. A packet that skips
                            // ahead, such as 3 right after 1, is dropped while packet 2 is still
                            // awaited.
                            xmlMessage = xmlMessage + arrayMessages[5];
                            numPaqueteRecibido = numPaqueteActual;
                        }

                        if (numPaquetes != -1) {
                            // The transfer ends when the last appended index reaches field 3. With
                            // field 3 equal to 2, packets 0, 1 and 2 are needed; with 0, packet 0
                            // alone completes it.
                            if (numPaquetes <= numPaqueteRecibido) {
                                operationFinished = true;
                                try {
                                    // The ACK goes back to the sender's address on port 6654 over
                                    // a new LAN connection. A failure is only logged, and parsing
                                    // goes ahead.
                                    UDPConnection conWithServer = new UDPConnection(Prefs.getIdu(context),
                                        application.getNodeServerInUse(), 6654,
                                                                                    packetReceived.getAddress().
                                                                            getHostAddress(), UDPConnection.ConnType.LAN);

                                    conWithServer.sendDatagram("ACK");
                                } catch (Exception e) {
                                    Log.e(LOG_TAG,"WantToReceiveTask",e);
                                }

                                break;
                            }
                        }

                    } else {
                        return Constants.ServerRespCode.ER;
                    }
                    // Set after the first packet handled, so every later wait uses the shorter
                    // timeout.
                    primerPaquete = false;
                }

                Log.i(LOG_TAG, "XML recibido: " + xmlMessage);

                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true); // ParseXMLHandler reads localName
                SAXParser sp = spf.newSAXParser();

                XMLReader xr = sp.getXMLReader();
                // No se resuelven entidades externas del XML recibido
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // A parser that does not support these features only logs a warning, and
                    // parsing still happens.
                    Log.w(LOG_TAG, "El parser no admite desactivar las entidades externas");
                }
                ParseXMLHandler handler = new ParseXMLHandler();
                xr.setContentHandler(handler);

                // Parses the joined fragments as one document. A parse error ends with ER before
                // any row is changed.
                xr.parse(new InputSource(new StringReader(xmlMessage)));

                // Zonas, cargas, escenas, sensores y programas de calefacción recibidos
                LinkedList<Zone> zonesArray = handler.getZonesArray();
                LinkedList<Zone> zoneLoadsArray = handler.getZoneLoadsArray();
                LinkedList<Scene> generalScenesArray = handler.getGeneralScenesArray();
                LinkedList<Sensor> sensorsArray = handler.getSensorsArray();
                LinkedList<Program> heatingProgramsArray = handler.getHeatingProgramsArray();

                ContentValues recordValues = new ContentValues();

                // Renames match on existing keys only. An update whose identifier matches no row
                // changes nothing, so no zone, load, scene or sensor row is created here.
                for (Zone aZonesArray : zonesArray) {
                    recordValues.put("name", aZonesArray.getName());
                    application.getDb().update("Zone", recordValues, "identifier=?",
                                new String[]{String.valueOf(aZonesArray.getCode())});
                    recordValues.clear();
                }

                for (Zone aZoneLoadsArray : zoneLoadsArray) {
                    recordValues.put("name", aZoneLoadsArray.getName());
                    application.getDb().update("ZoneLoad", recordValues, "identifier=?",
                                new String[]{String.valueOf(aZoneLoadsArray.getCode())});
                    recordValues.clear();
                }

                // General scenes are matched by identifierGeneralScene, the number cases 28 to 37
                // of cloneInfo store.
                for (Scene aGeneralScenesArray : generalScenesArray) {
                    recordValues.put("name", aGeneralScenesArray.getName());
                    application.getDb().update("Scene", recordValues, "identifierGeneralScene=?",
                            new String[]{String.valueOf(aGeneralScenesArray.getIdGeneralScene())});
                    recordValues.clear();
                }


                // Sensors match on both module type and zone code, the pair
                // updateTableSecurityModule stores. Their rows keep these names because later
                // updates there only change the state.
                for (Sensor aSensorsArray : sensorsArray) {
                    recordValues.put("name", aSensorsArray.getName());
                    application.getDb().update("SecurityModule", recordValues, "moduleType=? AND associatedZone=?",
                            new String[]{String.valueOf(aSensorsArray.getType()), String.valueOf(aSensorsArray.getAssociatedZone().getCode())});
                    recordValues.clear();
                }
                // Borro todos los programas de calefacción existentes
                deleteHeatingPrograms();

                // Programs are rebuilt after deleteHeatingPrograms has emptied them. The first
                // program for a zone inserts a Program row, and later programs for the same zone
                // reuse its id. Every program entry adds one ProgramDayDB row.
                for (Program aHeatingProgramsArray : heatingProgramsArray) {
                    mCursor = application.getDb()
                            .query("Program", null, "programType=199 AND associatedZone=?",
                                    new String[]{String.valueOf(aHeatingProgramsArray.associatedZone)}, null, null, null);

                    // An empty cursor means no type 199 program exists yet for this zone.
                    if (!mCursor.moveToFirst()) {
                        recordValues.put("status", aHeatingProgramsArray.getStatus());
                        recordValues.put("programType", 199);
                        recordValues.put("associatedZone", aHeatingProgramsArray.getAssociatedZone());
                        // insertOrThrow throws on failure, which the catch below turns into ER;
                        // rows written before that point stay.
                        aHeatingProgramsArray.id = (int) application.getDb().insertOrThrow("Program",
                                null, recordValues);
                    } else {
                        // Si el programa ya existe reutilizo su id
                        aHeatingProgramsArray.id = mCursor.getInt(0);
                    }
                    // Cleared before the day row is built, so no Program columns end up in
                    // ProgramDayDB.
                    recordValues.clear();

                    recordValues.put("block1Command",
                            aHeatingProgramsArray.programDay.block1Command);
                    recordValues.put("block1Init",
                            aHeatingProgramsArray.programDay.block1Init);
                    recordValues.put("block1Finish",
                            aHeatingProgramsArray.programDay.block1Finish);
                    recordValues.put("block2Command",
                            aHeatingProgramsArray.programDay.block2Command);
                    recordValues.put("block2Init",
                            aHeatingProgramsArray.programDay.block2Init);
                    recordValues.put("block2Finish",
                            aHeatingProgramsArray.programDay.block2Finish);
                    recordValues.put("block3Command",
                            aHeatingProgramsArray.programDay.block3Command);
                    recordValues.put("block3Init",
                            aHeatingProgramsArray.programDay.block3Init);
                    recordValues.put("block3Finish",
                            aHeatingProgramsArray.programDay.block3Finish);
                    recordValues.put("block4Command",
                            aHeatingProgramsArray.programDay.block4Command);
                    recordValues.put("block4Init",
                            aHeatingProgramsArray.programDay.block4Init);
                    recordValues.put("block4Finish",
                            aHeatingProgramsArray.programDay.block4Finish);
                    recordValues.put("block5Command",
                            aHeatingProgramsArray.programDay.block5Command);
                    recordValues.put("block5Init",
                            aHeatingProgramsArray.programDay.block5Init);
                    recordValues.put("block5Finish",
                            aHeatingProgramsArray.programDay.block5Finish);
                    recordValues.put("block6Command",
                            aHeatingProgramsArray.programDay.block6Command);
                    recordValues.put("block6Init",
                            aHeatingProgramsArray.programDay.block6Init);
                    recordValues.put("block6Finish",
                            aHeatingProgramsArray.programDay.block6Finish);
                    recordValues.put("dayOfWeek",
                            aHeatingProgramsArray.programDay.day);
                    // Links the day row to the new or reused Program id.
                    recordValues.put("associatedProgram",
                            aHeatingProgramsArray.id);
                    application.getDb().insertOrThrow("ProgramDayDB", null, recordValues);
                    recordValues.clear();
                }
            } catch (SocketTimeoutException ste) {
                Log.w(LOG_TAG, "SocketTimeoutException en cloneInfoFromAnotherApp()");
                // Covers both the first 45-second wait and the 5-second waits between packets.
                return Constants.ServerRespCode.CONN_ERR;
            } catch (BindException e) {
                Log.e(LOG_TAG, "BindException en cloneInfoFromAnotherApp()");
                // Raised when port 6654 cannot be bound.
                return Constants.ServerRespCode.ER;
            } catch (SAXException e) {
                Log.e(LOG_TAG, "Error al parsear la info recibida", e);
                return Constants.ServerRespCode.ER;
            } catch (Exception ex) {
                ex.printStackTrace();
                return Constants.ServerRespCode.ER;
            }  finally {
                // Closes the socket on every exit, including the early ER return for a malformed
                // packet.
                if (mDatagramSocket != null) {
                    if (!mDatagramSocket.isClosed()) {
                        mDatagramSocket.close();
                    }
                    if (mDatagramSocket.isConnected()) {
                        mDatagramSocket.disconnect();
                    }
                }
            }

            return Constants.ServerRespCode.OK;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /*-------------------------------------------------------------------------
    Función: deleteHeatingPrograms
    Descripción: Antes de añadir los programas realizo un simulacro de
    transacción.Borro todos los programas de mi base de datos UNA VEZ
    que sé de cierto que he recibido TODOS los programas.
    */
    private boolean deleteHeatingPrograms () {
        // Deletes the day rows first, one delete per type 199 program id, and then the programs
        // themselves. Returns false if any query or delete throws; the cursor is closed either
        // way.
        try {
            mCursor = application.getDb().query("Program", new String[]{"id"},
                    "programType=199",
                    null, null, null, null);

            if (mCursor.moveToFirst()) {
                do {
                    application.getDb().delete("ProgramDayDB", "associatedProgram=" +
                                    mCursor.getInt(0), null);
                } while (mCursor.moveToNext());
            }

            application.getDb().delete("Program", "programType=199", null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (mCursor != null) {
                if (!mCursor.isClosed()) {
                    mCursor.close();
                }
            }
        }
        return true;
    }

    /*-------------------------------------------------------------------------
    Función generalSceneAlreadyExists: Es una escena general y está sincronizada.
      Compruebo si se encuentra en mi simulacro de transacción. Devuelve el id de
      éste simulacro de transacción.
    */
    private int generalSceneAlreadyExists(int identifierGeneralScene) {
        // Builds the selection as text; with argument 3 it reads "sceneType=0 AND
        // identifierGeneralScene=3".
        String selection  = "sceneType=" + 0 +
                " AND identifierGeneralScene=" +
                identifierGeneralScene;

        String [] columns = {"id"};

        mCursor = null;

        mCursor = application.getDb().query("Scene", columns, selection, null,
                null, null, null);

        // Returns the id column of the first match, or -1 when there is none, which callers test
        // with < 1.
        if (mCursor != null && mCursor.moveToFirst()) {
            return mCursor.getInt(0);
        }

        return -1;

    }

    /*-------------------------------------------------------------------------
    Función getIntArray:
    A partir de un cursor devuelvo un array de enteros con los valores indicados
    dentro esta.
    */
    private int[] getIntArray(int size, int columnIndex) {
        // Slots that no row fills stay 0, and the table updaters read that as the end of the
        // stored list. A cursor with more than size rows throws when i reaches size.
        int[] arrayInts = new int [size];

        // Reads from the shared mCursor, so the caller must have just assigned its query to that
        // field.
        if(mCursor.moveToFirst())
        {
            int i = 0;
            do
            {
                arrayInts[i++] = mCursor.getInt(columnIndex);
            } while (mCursor.moveToNext());
        }

        // The cursor is closed after reading, so the caller cannot go on using it.
        if (mCursor != null) {
            if (!mCursor.isClosed()) {
                mCursor.close();
            }
        }
        return arrayInts;
    }

    /**
     * Closes whatever cursor the last query left in mCursor; startInitialInstallation calls this
     * on an unexpected error.
     */
    public void finish() {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    /**
     * Guesses a controller address on the Wi-Fi network: the phone's own address with its last
     * field replaced by 246. Returns null when Wi-Fi is not connected.
     */
    @SuppressLint("DefaultLocale")
    private String getDefaultIP () {
        boolean isWifiNetworkActive = false;

        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Context ctx = application.getApplicationContext();

        if (activeNetInfo != null) {
            // connected to wifi
            if (activeNetInfo.isConnected()) {
                isWifiNetworkActive = true;
            }
        }

        if (isWifiNetworkActive) {
            WifiManager wifiManager =
                    (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The int holds the address with its low byte first, so ip & 0xff is the first dotted
            // field.
            int ip = wifiInfo.getIpAddress();

            // Shifts of 8 and 16 pick the second and third fields; the phone's fourth byte is
            // discarded.
            String nativeIP = String.format("%d.%d.%d.",
                    (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff));
            nativeIP = nativeIP + String.format("%d", 246);

            return nativeIP;
        } else {
            return null;
        }
    }
	
	/**
	 * Wipes the local database, then looks for the controller. It first waits 45 seconds for a
	 * broadcast on UDP port 6653, then queries the guessed Wi-Fi address. On success it stores
	 * installation ids, address and port in General and in preferences, points the application's
	 * connection at the controller and returns its address. Most failures return null after
	 * sending the handler 2, 21, 32 or an op_err message; an unexpected error or an unparsable
	 * broadcast returns null with no message.
	 */
	public String startInitialInstallation(Handler cloningHandler){
		//Borramos los valores de la BD
		application.getDbHelper().cleanDatabase();
		// The database is emptied before any network step, so a failed search leaves the app
		// without configuration.
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(application);
		preferences.edit().putString("", "").apply();
		preferences.edit().putString("", "").apply();
		preferences.edit().putBoolean("sentTokenToServer", false).apply();
		Log.i(LOG_TAG,"******************************");
		Log.i(LOG_TAG,"- - - - -Iniciando INSTALACIÓN");
		Log.i(LOG_TAG,"******************************");
		// 128-byte receive buffer shared by the broadcast and the fallback replies.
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
				// Bound to all interfaces on 6653 so a broadcast can be received. If the port is
				// taken, the BindException handler sends message 32.
				socket = new DatagramSocket(6653, InetAddress.getByName("0.0.0.0"));
				socket.setSoTimeout(45000);
				socket.receive(recibo);  //recibe datagrama. Bloqueante hasta que reciba algo o pasen 45 segundos -> exception
				// The sender of the broadcast becomes the controller address.
				ip=recibo.getAddress().getHostAddress();
				// getLength()-1 drops the last received byte before the text is used.
				msgRecibido=new String(recibo.getData(),0,recibo.getLength()-1);
				Log.i(LOG_TAG,"Recibido un paquete broadcast: "+msgRecibido);
			} catch (SocketTimeoutException timeoutException) {
				//Timeout de inicialización
				Log.w(LOG_TAG,"Timeout excedido. Probando la comunicación en la dirección por defecto...");
				// The listening socket is closed before a new socket on a free local port is
				// opened for the queries.
				socket.close();
				ip=getDefaultIP();
				if(ip!=null){
					Log.w(LOG_TAG,"Consultando en la IP por defecto: "+ip);
					try {
						serverAddress=InetAddress.getByName(ip);
						recibo=new DatagramPacket(receivedata,receivedata.length);	//datagrama de recepción
						socket = new DatagramSocket();
						// Each query waits 1 second for a reply.
						socket.setSoTimeout(1000);
						// Up to five OPNZ/ attempts, and an OPOK reply ends the loop. A timeout on
						// the third attempt gives up with message 2, so attempts four and five run
						// only if the third one got some reply.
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
						// OPS1/ is only sent after an OPOK reply to OPNZ/, with the same
						// five-attempt and third-timeout rules.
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
						// A final reply that does not echo OPS1 ends with an op_err message with
						// what = 0. That includes a last OPNZ/ reply that never started with OPOK.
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
						// Unexpected errors on this path send message 21 instead of 2.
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
				// Message 32 is only sent when port 6653 cannot be bound.
				cloningHandler.sendEmptyMessage(32);
				return null;
			} catch(Exception e){
				e.printStackTrace();
				// Any other failure, including one from getDefaultIP, closes the shared cursor and
				// returns null without a handler message.
				finish();
				return null;
			}finally{
				// Closes whichever socket is current; closing a socket that is already closed has
				// no effect.
				if(socket!=null){
					socket.close();
				}
			}
			Log.i(LOG_TAG,"IP de la centralita: "+ip);
			//Si aún no tenemos idA e idB, los leemos del mensaje recibido
			if(idA<0||idB<0){
				// Broadcast path: the ids are fields 1 and 2 of the broadcast text. A broadcast
				// whose fields 1 and 2 are 12 and 34 gives idA 12 and idB 34.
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
				// Inserts a fresh General row, since cleanDatabase ran first; all the password
				// request flags start false.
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
				// A failure to resolve the address is only printed, and the method still returns
				// ip.
				application.setConnectionAddress(ip, 6653, UDPConnection.ConnType.LAN);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
            //eliminar DATOS HEATING
            SharedPreferences prefs = Prefs.get(context);
            SharedPreferences.Editor editor2 = prefs.edit();
            // heating_units set to -1 makes the next updateTableModule ask the controller for the
            // heating unit type again.
            editor2.putInt("heating_units", -1);
            editor2.commit();
            editor2.putInt("heating_current_power", 0);
            editor2.commit();

			return ip;
		}catch(Throwable thrown){
			throw rethrow$(thrown);
		}
	}

    /**
     * Rebuilds the tables from the downloaded arrays in one transaction and in a fixed order.
     * General comes first, since it parses tempSyncID; zones come before modules and load zones
     * before load modules. The first failing step returns false, and because
     * setTransactionSuccessful is then skipped, endTransaction rolls all the steps back.
     * updateTableModule may also send a network request while the transaction is open.
     */
    public boolean setCurrentStatus(){
        try {
            application.getDb().beginTransaction();
    		/*Iniciamos la actualización de todas las tablas de la base de datos*/
            if (!updateTableGeneral()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla General");
                return false;
            }
            if (!updateTableZone()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla Zone");
                return false;
            }
            if (!updateTableModule()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla Module");
                return false;
            }
            if (!updateTableZoneLoad()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla ZoneLoad");
                return false;
            }
            if (!updateTableModuleLoad()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla ModuleLoad");
                return false;
            }
            if (!updateTableFavorites()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla Favorites");
                return false;
            }
            if (!updateTableFavoritesLoad()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla FavoritesLoad");
                return false;
            }
            if (!updateTableSecurityModule()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla SecurityModule");
                return false;
            }
            if (!updateTableGlobalProgs()) {
                Log.d(LOG_TAG, "Actualización incorrecta de la tabla GlobalProgs");
                return false;
            }
            application.getDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit and commits only when setTransactionSuccessful was reached.
            application.getDb().endTransaction();
        }
        return true;
    }

    /**
     * Each array setter ignores null, so the field keeps its last value, initially an empty array.
     * An empty array is not null, so the updaters' null checks pass, and their indexing then
     * depends on the array's length.
     */
    private void setGeneral(String[] general){
        if (general != null) this.general = general;
    }

    private void setZones(String[] zones){
        if (zones != null) this.zones = zones;
    }

    private void setTempModules(String[] tempModules){
        if (tempModules != null) this.tempModules = tempModules;
    }

    private void setLightModules(String[] lightModules){
        if (lightModules != null) this.lightModules = lightModules;
    }
    private void setBlindModules(String[] blindModules){
        if (blindModules != null) this.blindModules = blindModules;
    }
    private void setPSdataModules(String[] psdataModules){
        if (psdataModules != null) this.psdataModules = psdataModules;
    }

    private void setGlobalProgs(String[] globalProgs){
        if (globalProgs != null) this.globalProgsVal = globalProgs;
    }

    private void setZoneLoads(String[] zoneLoads){
        if (zoneLoads != null) this.zoneLoads = zoneLoads;
    }

    private void setModuleLoads(String[] moduleLoads){
        if (moduleLoads != null) this.moduleLoads = moduleLoads;
    }

    private void setPresenceModules(String[] presenceModules){
        if (presenceModules != null) this.presenceModules = presenceModules;
    }

    private void setFloodModules(String[] floodModules){
        if (floodModules != null) this.floodModules = floodModules;
    }
    private void setFireModules(String[] fireModules){
        if (fireModules != null) this.fireModules = fireModules;
    }
    private void setGasModules(String[] gasModules){
        if (gasModules != null) this.gasModules = gasModules;
    }


    private void setGeneric1(String[] generic1){
        if (generic1 != null) this.generic1 = generic1;
    }
    private void setGeneric2(String[] generic2){
        if (generic2 != null) this.generic2 = generic2;
    }
    private void setGeneric3(String[] generic3){
        if (generic3 != null) this.generic3 = generic3;
    }
    private void setGeneric4(String[] generic4){
        if (generic4 != null) this.generic4 = generic4;
    }
    private void setGeneric5(String[] generic5){
        if (generic5 != null) this.generic5 = generic5;
    }
    private void setGeneric6(String[] generic6){
        if (generic6 != null) this.generic6 = generic6;
    }

    /**
     * Stores the caller's list itself. Cases 40 and 42 append to these lists, so the lists passed
     * in must be mutable.
     */
    private void setIpCameras(List<String> ipCameras) {
        this.ipCameras = ipCameras;
    }

    private void setCameraZones(List<String> cameraZones) {
        this.cameraZones = cameraZones;
    }

    /**
     * Parses every entry as a decimal int. An empty or non-numeric entry throws
     * NumberFormatException, which the table updaters turn into false.
     */
    private int[] stringArrayToNumberArray(String[] values) throws NumberFormatException{
        int result[] = new int[values.length];
        for (int i = 0; i < values.length; i++){
            result[i] = Integer.parseInt(values[i]);
        }
        return result;
    }

    /**
     * Replaces all GlobalProgs rows with 32 programs decoded from globalProgsVal. It needs at
     * least 96 entries; with fewer, the index runs past the end and setCurrentStatus returns
     * false.
     */
    public boolean updateTableGlobalProgs() {
        int day, hour, timeStart, num, orden;

        application.getDb().delete("GlobalProgs", null, null);
        for (int i = 0; i < 32; i++) {
            num = i;
            // Program i uses entries 3i, 3i+1 and 3i+2: day, hour, and a packed minute and order
            // value.
            day = Integer.parseInt(globalProgsVal[i*3]);
            hour = Integer.parseInt(globalProgsVal[(i*3)+1]);
            hour = hour * 100;
            // Worked example for entries "3", "7", "158": hour 7 becomes 700, and 158 & 0x3f is
            // 30, so timeStart is 730. 158 & 0x80 is 128, so orden becomes 1.
            timeStart = hour + (Integer.parseInt(globalProgsVal[(i*3)+2]) & 0x3f);
            orden = Integer.parseInt(globalProgsVal[(i*3)+2]) & 0x80;
            if (orden > 0) orden = 1;
            else orden = 0;

            //Valores a introducir en la base de datos
            ContentValues insertValues = new ContentValues();
            insertValues.put("numProg", num);
            insertValues.put("day", day);
            insertValues.put("timeStart", timeStart);
            insertValues.put("orden", orden);
            // insertOrThrow throws rather than returning a negative id, so a failed insert leaves
            // through the exception.
            long id = application.getDb().insertOrThrow("GlobalProgs", null, insertValues);
            if (id < 0)  return false;
        }
        return true;
    }

    /**
     * Writes the installation ids from the general array into General, updating or inserting if no
     * row exists, and mirrors them into preferences. It also sets tempSyncID for cloneInfo.
     */
    public boolean updateTableGeneral() {
        int uncompressedID = 0;
        if (general == null) return false; // No se cargan datos si el parámetro es null
        try {
            ContentValues updateValues = new ContentValues();
            // general[0] is the empty slot left by the parsing in case 1, so general[1] is the
            // first value the controller sent.
            tempSyncID = Integer.parseInt(general[1]);
            // Entries 8, 9 and 10 are bytes combined from low to high. Values 1, 2 and 3 give
            // 3<<16 + 2<<8 + 1 = 197121.
            uncompressedID = (Integer.parseInt(general[10])<<16) + (Integer.parseInt(general[9])<< 8) + Integer.parseInt(general[8]);

            updateValues.put("instalationIdA", Integer.parseInt(general[6]));
            updateValues.put("instalationIdB", Integer.parseInt(general[7]));
            updateValues.put("instalationIdU", uncompressedID);
            updateValues.put("programsClimaSyncId", 0); //Estableciendo este campo a cero, obligamos a actualizar la tabla de programación climática con los valores actuales
            // An update affecting no rows means General is empty, so the same values are inserted
            // instead.
            if (application.getDb().update("General", updateValues, null, null) <= 0)
                if (application.getDb().insertOrThrow("General",  null, updateValues) < 0) return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Preferences are written only after the database step succeeded. commit stores them at
        // once and apart from the caller's transaction, so a later rollback does not undo them.
        SharedPreferences preferences = Prefs.get(context);
        SharedPreferences.Editor preferEditor = preferences.edit();
        preferEditor.putString("idA", String.valueOf(Integer.parseInt(general[6])));
        preferEditor.putString("idB", String.valueOf(Integer.parseInt(general[7])));
        preferEditor.putString("idU", String.valueOf(uncompressedID));
        preferEditor.commit();

        Log.i(LOG_TAG, "Actualización correcta de la tabla " + "General");
        return true;
    }

    /**
     * Adds Zone rows for received identifiers that are not stored yet; existing rows are never
     * removed or renamed here.
     */
    public boolean updateTableZone() {
        if (zones == null) return true;
        mCursor = null;

        int zoneQty = zones.length;
        int zoneIds[];
        try {
            zoneIds = stringArrayToNumberArray(zones);
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
            return false;
        }
        try {
            String[] fieldNames = new String[]{"identifier"};
            // Sorted by the first column so stored ids come in ascending order; at most 120 are
            // read.
            mCursor = application.getDb().query("Zone", fieldNames, null, null, null, null, "1 ASC");
            int zoneTableZoneIds[] = getIntArray(120, 0);

            // A first slot of 0 means no stored id was read, which takes the bulk-insert branch
            // below.
            if (zoneTableZoneIds[0] > 0){
                boolean needToAdd = false;
                for (int i = 0; i < zoneQty; i++){
                    int j;
                    for (j = 0; j < 120; j++){
                        //Si encontramos una sección vacía
                        if (zoneTableZoneIds[j] <= 0) {
                            // Reaching a 0 slot means the stored list ended without a match.
                            needToAdd = true;
                            break;
                        }
                        //Si hallamos el ID en la tabla, dejamos de buscar
                        if (zoneTableZoneIds[j] == zoneIds[i]) break;
                    }
                    // j == 120 means all 120 slots were checked without a match or a zero.
                    if ((j == 120) || needToAdd){ //Si se recorrió la lista completa sin encontrar el elemento, o ya hemos encontrado una sección vacía
                        int currentZoneId = zoneIds[i];
                        // In this branch an identifier above 120 makes the whole update fail, and
                        // with it the transaction.
                        if (currentZoneId > 120){
                            return false;
                        }
                        ContentValues zoneValues = new ContentValues();
                        zoneValues.put("identifier", currentZoneId);
                        // Names use the identifier here, so zone 7 becomes "Z7".
                        zoneValues.put("name", "Z" + String.valueOf(currentZoneId));
                        long id = application.getDb().insertOrThrow("Zone", null, zoneValues);
                        if (id < 0) return false;
                        needToAdd = false;
                    }
                }
            } else { //Si no hay ninguna sección, añadimos las que nos den sin preguntar
                for (int i = 0; i < zoneQty; i++){
                    ContentValues zoneValues = new ContentValues();
                    zoneValues.put("identifier", zoneIds[i]);
                    // In the empty-table branch names follow arrival order instead: ids {4, 9}
                    // become "Z1" and "Z2".
                    zoneValues.put("name", "Z" + String.valueOf(i + 1));
                    long id = application.getDb().insertOrThrow("Zone", null, zoneValues);
                    if (id < 0) return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Log.i(LOG_TAG, "Actualización correcta de la tabla " + "Zone");
        return true;
    }

    /**
     * Recreates Module and PSdata from the per-zone counts. The loop expects the module count
     * arrays and psdataModules to be at least as long as zones. Nothing here catches exceptions,
     * so a bad index or number reaches setCurrentStatus as an exception.
     */
    public boolean updateTableModule() {
        // Both tables are emptied before the null check, so they stay empty when zones is null.
        application.getDb().delete("Module", null, null);
        application.getDb().delete("PSdata", null, null);
        if (zones == null) return true; // No se cargan datos si no se conoce el número de zonas
        int zoneQty = zones.length;
        boolean gettingHeatingType = false;
        SharedPreferences preferences = Prefs.get(context);
        // heating_units of -1, also the default when the key is unset, means the heating unit type
        // still has to be fetched.
        if (preferences.getInt("heating_units", -1) == -1) gettingHeatingType = false;
        else gettingHeatingType = true;
        for (int i = 0; i < zoneQty; i++) {
            int moduleQty = 0;
            int currentZone = Integer.parseInt(zones[i]);

            if (tempModules != null) {
                // Entry i is this zone's count; "2" inserts two type 199 rows for the zone.
                moduleQty = Integer.parseInt(tempModules[i]);
                for (int j = 0; j < moduleQty; j++){
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("moduleType", 199);
                    insertValues.put("associatedZone", currentZone);
                    long id = application.getDb().insertOrThrow("Module", null, insertValues);
                    if (id < 0) return false;
                    // Once a reply has been stored, the flag stops any further requests for the
                    // rest of the loop.
                    if (!gettingHeatingType){
                        int numModule = j + 1;
                        // Module numbers start at 1: zone 5's first module yields
                        // "R#5#1#0#0*?E#1#224/".
                        String s = "R#" + currentZone + "#" + numModule + "#0#0*?E#1#224/";
                        // This request passes 5 as the second argument, where cloneInfo uses 3. A
                        // null reply stores nothing, so the next temperature module is asked
                        // instead.
                        String resp = application.getConnection().sendDataAndRcvResp(s, 5, 5000);
                        if (resp != null){
                            // Value stored when the reply code is not OK_PARAM or its number
                            // cannot be parsed.
                            int climaModeCode = 39;
                            Constants.ServerRespCode respCode = DirectMessage.getRespCode(resp);
                            switch (respCode) {
                                case OK_PARAM:
                                    // The number is everything after the first "OK,"; a reply
                                    // ending in "OK,41" stores 41.
                                    int start = resp.indexOf("OK,");
                                    String value = resp.substring(start+"OK,".length());
                                    try {
                                        climaModeCode = Integer.parseInt(value);
                                    } catch (NumberFormatException e) {
                                        Log.e(LOG_TAG, "Error al parsear el entero que indica el tipo de unidades de clima", e);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Stored even when the default was used, so later syncs skip the
                            // request.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("heating_units", climaModeCode);
                            editor.commit();
                            gettingHeatingType = true;
                        }
                    }

                }
            }

            if (lightModules != null) {
                moduleQty = Integer.parseInt(lightModules[i]);
                for (int j = 0; j < moduleQty; j++){
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("moduleType", 201);
                    insertValues.put("associatedZone", currentZone);
                    long id = application.getDb().insertOrThrow("Module", null, insertValues);
                    if (id < 0) return false;

                }
            }

            if (blindModules != null) {
                moduleQty = Integer.parseInt(blindModules[i]);
                for (int j = 0; j < moduleQty; j++){

                    ContentValues insertValues = new ContentValues();
                    ContentValues insertValuesAuxiliaries = new ContentValues();
                    insertValues.put("moduleType", 202);
                    insertValues.put("associatedZone", currentZone);

                    // Each blind module also gets a PSdata row for its zone.
                    long id = application.getDb().insertOrThrow("Module", null, insertValues);
                    if (id < 0) return false;

                    insertValuesAuxiliaries.put("associatedZone", currentZone);
                    // Both columns take the zone's entry, so all blind modules of one zone share
                    // the same value.
                    insertValuesAuxiliaries.put("rf_band", psdataModules[i]);
                    insertValuesAuxiliaries.put("tipoMotor", psdataModules[i]);
                    Log.i(LOG_TAG, "Guardando Motor ->  zona:"+currentZone+"   tipo:"+psdataModules[i]);
                    id = application.getDb().insertOrThrow("PSdata", null, insertValuesAuxiliaries);
                    if (id < 0) return false;
                }
            }
        }

        Log.i(LOG_TAG, "Actualización correcta de la tabla " + "Module");
        return true;
    }

	
	// Tabla zoneLoads
	public boolean updateTableZoneLoad() {
		// Works like updateTableZone, but for ZoneLoad rows named "C" plus a number and with no
		// upper limit on identifiers; existing rows are never removed.
		if(zoneLoads == null) {
			return true;
		}
		
		ContentValues newRowZoneLoad;
		mCursor = null;
		int sizeZoneLoads = zoneLoads.length;
		int[] idZoneLoads;
		
		try {
			idZoneLoads = stringArrayToNumberArray(zoneLoads);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		
		try {			
			/* Si ya existen zoneLoads en la base de datos solo debe sumar
			 * las zonas nuevas. Si no existen ninguna, se crean tantas
			 * como llegaron, enumeradas desde el 1.
			 */
			
			mCursor = application.getDb().query("ZoneLoad", new String[]{ "identifier" }, null, null, null, null, "1 ASC");
			
			// Reads up to 120 stored ids in ascending order; unused slots are 0.
			int[] table = getIntArray(120, 0);
			
			// Stored ids exist, so only the new ones are appended.
			if(table[0] > 0) {
				// Existen zonas
				int i, j;
				boolean firstZero = false;
				
				for(j=0; j<sizeZoneLoads; j++) {
					for(i=0; i<120; i++) {
						if(table[i] <= 0) {
							// A 0 slot marks the end of the stored ids; firstZero carries that out
							// of the inner loop.
							firstZero = true;
							break;
						}
						
						if(table[i] == idZoneLoads[j]) {
							break;
						}
					}
					
					if(i == 120 || firstZero) {
						// La cadena de la App no existe en la base de datos
						firstZero = false;	// Resertea el valor para el siguiente bucle
						
						newRowZoneLoad = new ContentValues();
						newRowZoneLoad.put("identifier", idZoneLoads[j]);
						// Names use the identifier in this branch, so id 12 becomes "C12".
						newRowZoneLoad.put("name", "C" + idZoneLoads[j]);
						
						if(application.getDb().insertOrThrow("ZoneLoad", null, newRowZoneLoad) < 0) {
							return false;
						}
					}
				}
			} else {
				// No hay ningún registro en ZonesLoad, por lo que se crean todos del tirón
				for(int i=0; i<sizeZoneLoads; i++) {
					newRowZoneLoad = new ContentValues();
					newRowZoneLoad.put("identifier", idZoneLoads[i]);
					// In the empty-table branch names use arrival order: ids {12, 3} become "C1"
					// and "C2".
					newRowZoneLoad.put("name", "C" + (i+1));
							
					if(application.getDb().insertOrThrow("ZoneLoad", null, newRowZoneLoad) < 0) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		Log.d(LOG_TAG, "Actualización correcta de la tabla " + "ZoneLoad");
		return true;
	}
	
	// Tabla moduleLoads
	public boolean updateTableModuleLoad() {
		// Borra la tabla antigua y crea otra desde cero
		application.getDb().delete("ModuleLoad", null, null);
		
		// ModuleLoad is already empty at this point, so a null input leaves it empty.
		if(moduleLoads == null) {
			return true;
		}
		if(zoneLoads == null) {
			return true;
		}
		
		ContentValues newRowModulLoad;
		
		// Creamos los ModuleLoads, indicándole a que zonas están asignados
		int sizeZoneLoads = zoneLoads.length, zoneid;
		for(int i=0; i<sizeZoneLoads; i++) {
			zoneid = Integer.parseInt(zoneLoads[i]);
			// moduleLoads[i] is parsed on every loop test and must exist for each zoneLoads index;
			// "3" inserts three type 200 rows for zoneLoads[i].
			for(int j=0; j < Integer.parseInt(moduleLoads[i]); j++) {
				newRowModulLoad = new ContentValues();
				newRowModulLoad.put("moduleType", 200);
				newRowModulLoad.put("associatedZone", zoneid);
				if(application.getDb().insertOrThrow("ModuleLoad", null, newRowModulLoad) < 0) {
					return false;
				}
			}
		}
		
		Log.d(LOG_TAG, "Actualización correcta de la tabla " + "ModuleLoad");
		return true;
	}
	
	// Tabla Favorites
	public boolean updateTableFavorites() {
		// Vacía la tabla
		application.getDb().delete("Favorites", null, null);
		
		return true;
	}
	
	// Tabla FavoritesLoad
	public boolean updateTableFavoritesLoad() {
		// Vacía la tabla
		application.getDb().delete("FavoritesLoad", null, null);
		
		return true;
	}
	
	// Tabla SecurityModule
	public boolean updateTableSecurityModule() {
		// Nothing is changed or deleted when zones is null.
		if(zones == null) {
			return true;
		}
		
		// One ContentValues is reused for every sensor type and cleared before each.
		ContentValues newRowModule = new ContentValues();
		
		int sizeZones = zones.length, zoneid;
		
		// For each zone index i the ten sensor arrays are applied in turn, each with its own
		// module type. Every array must hold an entry at index i.
		for(int i=0; i<sizeZones; i++) {
			newRowModule.clear();
			zoneid = Integer.parseInt(zones[i]);
			
			// Sensor de presencia
			if(presenceModules != null) {				
				newRowModule.clear();
				
				// The selection is built from two integers; zone 4 gives "associatedZone=4 AND
				// moduleType=211".
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(211);
				int state = Integer.parseInt(presenceModules[i]);
				
				// Only states 1 and 2 keep a row; 0, negative values and 3 or more delete it.
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					// The query only decides between update and insert; its cursor replaces the
					// previous one in mCursor.
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 211);
						newRowModule.put("associatedZone", zoneid);
						// Only inserted rows get the localized name. Updated rows keep their name,
						// including one set by cloneInfoFromAnotherApp.
						newRowModule.put("name", application.getString(R.string.sensor_presence));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
						
			// Sensor inundación
			if(floodModules != null) {				
				newRowModule.clear();
				
				// Same rule for type 212 flooding sensors.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(212);
				int state = Integer.parseInt(floodModules[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 212);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_flooding));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
			
			// Sensor Fuego
			if(fireModules != null) {				
				newRowModule.clear();
				
				// Same rule for type 213 fire sensors.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(213);
				int state = Integer.parseInt(fireModules[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 213);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_fire));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
						
			// Sensor Gas
			if(gasModules != null) {				
				newRowModule.clear();
				
				// Same rule for type 214 gas sensors.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(214);
				int state = Integer.parseInt(gasModules[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);

					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 214);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_gas));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
						
			// Sensor genérico 1
			if(generic1 != null) {				
				newRowModule.clear();
				
				// Same rule for type 225, from generic1.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(225);
				int state = Integer.parseInt(generic1[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);

					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 225);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_generec1));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
						
			// Sensor genérico 2
			if(generic2 != null) {				
				newRowModule.clear();
				
				// Same rule for type 226, from generic2.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(226);
				int state = Integer.parseInt(generic2[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 226);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_generec2));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
						
			// Sensor genérico 3
			if(generic3 != null) {				
				newRowModule.clear();
				
				// Same rule for type 227, from generic3.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(227);
				int state = Integer.parseInt(generic3[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 227);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_generec3));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
						
			// Sensor genérico 4
			if(generic4 != null) {				
				newRowModule.clear();
				
				// Same rule for type 228, from generic4.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(228);
				int state = Integer.parseInt(generic4[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 228);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_generec4));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
			
			// Sensor genérico 5
			if(generic5 != null) {				
				newRowModule.clear();
				
				// Same rule for type 229, from generic5.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(229);
				int state = Integer.parseInt(generic5[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 229);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_generec5));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
			
			// Sensor genérico 6
			if(generic6 != null) {				
				newRowModule.clear();
				
				// Same rule for type 230, from generic6.
				String where = "associatedZone=" + String.valueOf(zoneid) + " AND moduleType=" + String.valueOf(230);
				int state = Integer.parseInt(generic6[i]);
				
				if(state > 0 && state < 3) {
					newRowModule.put("state", state);
				
					mCursor = application.getDb().query("SecurityModule", null, where, null, null, null, null);
					
					if(mCursor.moveToFirst()) {
						// Un registro actualizado, ninguno insertado ni borrado (luego if(number < 1))
						if(application.getDb().update("SecurityModule", newRowModule, where, null) < 1) {
							return false;
						}
					} else {
						// Ningún registro actualizado, uno insertado ningúno borrado (luego insertOrThrows < 0)
						newRowModule.put("moduleType", 230);
						newRowModule.put("associatedZone", zoneid);
						newRowModule.put("name", application.getString(R.string.sensor_generec6));
											
						if(application.getDb().insertOrThrow("SecurityModule", null, newRowModule) < 0) {
							return false;
						}
					}
				} else {
					// Si es 0 o mayor que 2, borrar el registro
					application.getDb().delete("SecurityModule", where, null);
				}
			}
			
		}
		
		Log.d(LOG_TAG, "Actualización correcta de la tabla " + "SecurityModule");
		return true;
	}
	

	/** Throws any Throwable unchecked, for the {@code throw rethrow$(thrown)} at the end of
	 * cloneInfoFromAnotherApp and startInitialInstallation. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		// The cast to the type variable T is not checked at run time, so t itself is thrown
		// unchanged, whether checked or not. The RuntimeException return type only lets callers
		// put throw in front of the call.
		throw (T) t;
	}
}
