/*
 * Gathers the app's shared numeric and string codes in one place: debug switches, message and
 * result codes, device type indices, heating-unit and function codes, retry counts and timeouts,
 * table names, communication tokens and enums. ScheduleBlock, for example, reads the function
 * codes and heating-unit values to label a block's instruction. Its one method, getIntegerList,
 * reads one integer column from every row of a database cursor into a list. Codes in different
 * groups reuse the same numbers, so a value means something only within its own group.
 */
package com.tallelix.myvario.utils;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class Constants {
	
	public static final boolean FOSSDK_LOGGING = false;
	public static final boolean DEBUG_LOGGING = true;
	
	/**
	 * All four forced flags are ANDed with FOSSDK_LOGGING, which is false, so each of them is
	 * false. The three that are also ANDed with a literal false stay false even if FOSSDK_LOGGING
	 * is changed.
	 */
	public static final boolean FORZAR_INSTALACION = FOSSDK_LOGGING && DEBUG_LOGGING;
	public static final boolean FORZAR_SINCRO_GENERAL = FOSSDK_LOGGING && false;
	public static final boolean FORZAR_SINCRO_PROGRAMACIONES = FOSSDK_LOGGING && false;
	public static final boolean SIMULAR_ACTUALIZACION_APP = FOSSDK_LOGGING && false;
	
	public static final int APP_VERSION = 1;


    /**
     * Values repeat across these constants: GENERAL, SHOW_ALERTBOX and TIPO_PS are all 0, and
     * QUERY_ERROR and EDIT_ZONE are both 1. Two constants with the same value cannot both be case
     * labels in one switch.
     */
    public static final int GENERAL = 0;
    public static final int QUERY_ERROR = 1;
	public static final int EDIT_ZONE = 1;
	public static final int IMP_CONNECT = 2;
	public static final int UPDATE_ROOM_TEMP = 3;
	public static final int UPDATE_MOD_TEMP = 4;
	public static final int DELETED_PROG = 5;
	public static final int UPDATED_PROG = 6;
	public static final int ACTIVATE = 7;
	public static final int DEACTIVATE = 8;
	public static final int SHOW_AGAIN = 9;
	public static final int ASK_NEW_PASS1 = 10;
	public static final int ASK_NEW_PASS2 = 11;
	public static final int CHECK_SYNC = 12;
	public static final int UPDATE = 13;
	public static final int FIRMW_INFO = 14;
	public static final int START_SYNC = 15;
	public static final int UPDATE_LIST = 16;
	public static final int ASK_NEW_SEC_PASS1 = 17;
	public static final int ASK_NEW_SEC_PASS2 = 18;
	public static final int SHOW_AGAIN_SEC = 19;
	public static final int START_QUERY = 20;
	public static final int APP_ERROR = 21;
	public static final int FINISH = 22;
	public static final int CHECK_SYNC_OR_SEND_DATA = 23;
	public static final int CHECK_SYNC_OR_RECV_DATA = 24;
	public static final int FETCH_EXTERNAL_IP = 25;
	public static final int UPDATE_PROGRESS_BAR = 26;
	public static final int PASS_OK = 27;
	public static final int OPPN_OK = 28;
	public static final int CONNECTION_OK = 29;
	public static final int SHOW_NEW_INSTALLATION_DIALOG = 30;
	public static final int SHOW_LIST = 31;
	public static final int SOCKET_BIND_ERROR = 32;
	public static final int RESTORE_FACTORY = 34;
	public static final int TIMESET_OK = 37;
	public static final int TIMESET_WRONG = 38;
	public static final int TIMESET_ERROR = 39;
	public static final int CAMERA_DISCOVERY_FINISHED = 35;
	public static final int NOTIFY_REJECTED = 36;
	public static final int TOGGLECAMALERTSTATE = 40;
	public static final int TOGGLECAMALERTSTATEOTHERS = 41;
	public static final int TOGGLENTALERTSTATE = 42;
	public static final int INSTALADO = 43;
	public static final int ERROR_INSTALL = 44;
	public static final int DELETED = 45;
	public static final int TRY_WITH_ALTERNATE = 46;
	public static final int PROGRAMS_SYNC_OK = 48;
    public static final int PROGRAMS_SYNC_UPDATED = 49;
    public static final int PROGRAMS_SYNC_ERROR = 50;
    public static final int PROGRAMS_SYNC_CANCELLED = 51;
	
    /**
     * This int is separate from the ServerRespCode enum constant of the same name. Comparing one
     * with the other needs an explicit mapping.
     */
    public static final int SHOW_ALERTBOX = 0;
	public static final int TIPO_PS = 0;
	public static final int TIPO_EOSX = 1;
	public static final int TIPO_EOS = 2;
	public static final int TIPO_MIKO = 3;
	public static final int TIPO_PUJOL = 4;
	public static final int TIPO_GERWIN = 5;
	public static final int TIPO_DOHA = 6;
	public static final int TIPO_MOTORTRONIC_ENCODER = 7;
	public static final int TIPO_MOTORTRONIC_FC = 8;
	/**
	 * Equals the highest index in this group, so a loop from TIPO_PS up to and including TIPO_LAST
	 * covers all nine types.
	 */
	public static final int TIPO_LAST = 8;
	
	// Tipo de modulo de climatizacion
	public static final int ASSOC_DEFAULT_VALUE = 253;      // If at least one actuator of the current type has not been paired.
    /**
     * -1 is also the value of HEATING_NOT_DEFINED, so the two cannot be told apart by value alone.
     */
    public static final int UNKNOWN_VALUE = -1;
    
	/**
	 * ScheduleBlock labels climate instructions in Fahrenheit only for the two Fahrenheit values.
	 * Any other value, including the Celsius values and HEATING_NOT_DEFINED, is shown in Celsius.
	 * Each XP value is its CL value plus 100.
	 */
	public static final int HEATING_CL_FAHRENHEIT = 36;
	public static final int HEATING_XP_FAHRENHEIT = 136;
	public static final int HEATING_CL_CELSIUS = 39;
	public static final int HEATING_XP_CELSIUS = 139;
	public static final int HEATING_NOT_DEFINED = -1;
	
	/***CODIGOS DE FUNCION***/
	/*** MAIN MENU ***/
	public static final int BASEUC_CODE = 210;
	public static final int PRESENCIA_CODE = 211;
	public static final int INUNDACION_CODE = 212;
	public static final int INCENDIO_CODE = 213;
	public static final int GAS_CODE = 214;
	public static final int MANDO_CODE = 215;
	
	/*** DETAIL MENU ***/
	public static final int CLIMATIZACION_CODE = 199;
	/**
	 * ScheduleBlock shows CAMERA_CODE and CARGAS_CODE blocks as ON/OFF and CLIMATIZACION_CODE
	 * blocks as a temperature. Every other code is shown as a percentage or OFF.
	 */
	public static final int CARGAS_CODE = 200;
	public static final int ILUMINACION_CODE = 201;
	public static final int PERSIANAS_CODE = 202;
	public static final int ESCENAS_CODE = 203;
	public static final int VELETA_CODE = 218;
	
	public static final int CAMERA_CODE = 232;
	public static final String TAG_PORT_FTP = "camera_ftp_port";
	
	/*** MENU CODE FOR OTHERS ***/
	public static final int SECURITY_CODE = 2111;
	
	/******************************/
	
	/** TIEMPO ENTRE REINTENTOS**/
	public static final int TIMEOUT_OPS = 5000;
	/**
	 * Holds the same value as TIMEOUT_OPS, so changing one does not change the other.
	 */
	public static final int TIMEOUT_5 = 5000;
	public static final int TIMEOUT_45 = 45000;
	public static final int OPS_RETRIES = 3;
	public static final int MAX_OP_CHECKS = 10;
	public static final int MAX_INSTALL_CHECKS = 44;
	public static final int MAX_SENDandWAIT_CHECKS = 14;
	public static final int TIMEOUT_RFandWAIT_INI = 500;
	public static final int TIMEOUT_RFandWAIT = 200;
	public static final int TIMEOUT_DATAandWAIT_INI = 2000;
	public static final int TIMEOUT_DATAandWAIT = 500;
    public static final String PREF_SUBNET_TAG = "PREF_IP_SUBNET";
	/******************/

	public static final int RETRIES = 5;	
	public static final String SHARED_PREF_GENERAL = "ShPrefIDs";
	public static final String HOST_NAME = "remote-server.example";

	public static final byte[] HOST_IP = {(byte) 192,(byte) 168,(byte) 2,(byte) 8};
	public static final int REMOTE_PORT = 6653;
	
	/*** VALORES DE COMUNICACION ***/
	public static final String ER_RESP = "ER";
	public static final String OK_RESP = "OK";
	public static final String OPER = "OPER";
	public static final String OPERATION_OK = "OPOK";
	public static final String BUTTONRESULT_TAG = "button_result";
	public static final String HEATING_UNITS_TAG = "heating_units";
	public static final int HEATING_UNITS_CODE = 224;
	public static final String CAMERAS_TAG = "Camera";
	public static final String SENSOR_TAG = "Sensor";
	public static final String SCENE_TAG = "Scene";
	public static final String ZONES_TAG = "zones";
	public static final String TAG_CURRENT_HEATING_MAX_POWER = "heating_current_power";
	/**
	 * Built by concatenating onto CAMERAS_TAG when the class loads, so it follows any change to
	 * that tag.
	 */
	public static final String CAMERAS_UID_TAG = "UID" + CAMERAS_TAG;
	public static final String MODULE_TYPE_TAG = "ModuleType";
	public static final String INSTRUCTION_TAG = "Instruction";
	
	public static final String DEFAULT_PASS = "myvario";
	
	/***** CODIGOS DE OPERACION *****/
	
	public static final int LOAD_ON = 1;
	public static final int LOAD_OFF = 2;
	
	/**** VALORES GENÉRICOS ******/
	
	public static final int GENERIC1 = 225;
	public static final int GENERIC2 = 226;
	public static final int GENERIC3 = 227;
	public static final int GENERIC4 = 228;
	public static final int GENERIC5 = 229;
	public static final int GENERIC6 = 230;
	
	/***** OPERACION ADICIONAL 231*******/
	public static final int CONNECTION_RESTORED = 231;
	
	/* String names */
	public static final String TABLE_MODULE   		= "Module";
	public static final String TABLE_FAVORITES   	= "Favorites";
	public static final String TABLE_GENERAL   		= "General";
	public static final String TABLE_PSDATA   		= "PSdata";
	public static final String TABLE_SCENE  		= "Scene";
	public static final String TABLE_SCENEITEM  	= "SceneItem";
	public static final String TABLE_PROGRAM		= "Program";
	public static final String TABLE_PROGRAMDAY 	= "ProgramDayDB";
	public static final String TABLE_CAMERA      	= "Camera";
	public static final String TABLE_CAMERA_EMAIL 	= "CameraEmail";   	
	public static final String TABLE_ZONE 			= "Zone";
	public static final String TABLE_NOTIFDB 		= "NotifDB";
	public static final String TABLE_SECURITYMODULE = "SecurityModule";
	public static final String TABLE_CAMERA_PROGRAM = "CameraProgram";
	public static final String TABLE_CAMERA_PROGRAMDAY = "CameraProgramDay";
	public static final String TABLE_REJECTED_CAMERA = "RejectedCamera";
	public static final String TABLE_LASTPROGRAMBLOCK = "LastProgramBlock";

	
	//BD DE CARGA PARA PODER MEZCLAR LO QUE SE QUIERA (ESTA Y LA SIGUIENTE)
	public static final String TABLE_MODULELOAD   		= "ModuleLoad";
	public static final String TABLE_FAVORITESLOAD   	= "FavoritesLoad";
	public static final String TABLE_PROGRAMLOADDAY  	= "ProgramLoadDayDB";
	public static final String TABLE_PROGRAMLOAD 	 	= "ProgramLoad";
	public static final String TABLE_SCENEITEMLOAD		= "SceneItemLoad";
	public static final String TABLE_ZONELOAD			= "ZoneLoad";
		
	//BD TEMPORAL PARA CREAR PROGRAMACIONES GLOBALES (no es la definitiva)
	public static final String TABLE_GLOBALPROGS		= "GlobalProgs";

	/**
	 * Unlike the fields around it, this one is not final, so any code can reassign it at runtime.
	 */
	public static String SENDER_ID = "sender@mail.example";
	
	public static final int MAX_FAV = 5;  //5 favoritos por rango (climatización, cargas, iluminación, persianas)
	
	public enum MessageType {
		QUERY,
		ORDER,
		RESP
	};
	
	/**
	 * Enumerado para las respuestas al servidor
	 */
    public enum ServerRespCode {
    	OK,
    	OK_PARAM,
    	OPOK,     	
    	OPOK_PARAM,
    	OPPNOK,
    	ER,
    	OPER,
    	CONN_ERR,		// ERROR provocado por la aplicación
        APP_ERROR,      // Error genérico
        SHOW_ALERTBOX   // Valor por defecto si no existe en el enum
    }
    
    public enum PROGRAM_STATUS {
		NOT_PROGRAMMED,
		ACTIVE,
		INACTIVE
	}

    public static final int NT_RESET = 47;

    /**
     * Matches the six entries of blockName, whose positions 0 to 5 line up with the block index.
     * Changing one without the other leaves a block index with no name, or a name with no block.
     */
    public static final int NUM_OF_BLOCKS = 6;  //número total de bloques en una programación

    public static final String[] blockName = {"bloque0","bloque1","bloque2","bloque3", "bloque4", "bloque5"};

    /** Comandos de la veleta **/
    public static final int CMD_VELETA_GET_STATES = 64;
    public static final int CMD_VELETA_GET_LEVELS = 65;
    public static final int CMD_VELETA_GET_SEGSTOALERT = 66;
    public static final int CMD_VELETA_GET_SEGSFINALERT = 67;
    public static final int CMD_VELETA_SET_SUNSTATE = 49;
    public static final int CMD_VELETA_SET_LASTSTATE = 50;
    public static final int CMD_VELETA_SET_LEVELWIND = 51;
    public static final int CMD_VELETA_SET_LEVELSUN = 52;
    public static final int CMD_VELETA_SET_SEGSTOWINDALERT = 53;
    public static final int CMD_VELETA_SET_SEGSTOSUNALERT = 54;
    public static final int CMD_VELETA_SET_SEGSFINWINDALERT = 55;
    public static final int CMD_VELETA_SET_SEGSFINSUNALERT = 56;
	
	/**
	 * Returns null, not an empty list, when the cursor has no rows, so callers must check for
	 * null. With check true a value is added only if it is not already present, keeping first-seen
	 * order: rows 3, 5, 3 give [3, 5] instead of [3, 5, 3]. The cursor is left after its last row
	 * and is not closed here.
	 */
	public static List<Integer> getIntegerList(Cursor cursor, int column, boolean check) {
		List<Integer> arrayList = new ArrayList<Integer>();
		if (cursor.moveToFirst()) {
			do {
				// The int is boxed when stored, so contains compares values through
				// Integer.equals. Each check scans the whole list built so far, which makes
				// deduplicating n rows take time proportional to n squared.
				int val = cursor.getInt(column);
				if (check) {
					if (!arrayList.contains(val)) arrayList.add(val);
				} else {
					arrayList.add(val);
				}
			} while(cursor.moveToNext());
			return arrayList;
		} else {
			return null;
		}
	}
    
}
