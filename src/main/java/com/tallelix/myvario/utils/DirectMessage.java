/*
 * Builds the text frames sent to a module in a zone, and reads the values and replies that come
 * back. Each frame starts with "D#". It then carries the module type (except for type 199), the
 * zone code and the module count, then "#0#0*" and a tail. The tail is "?N/" or "?T/" for a query,
 * or a letter plus the command for an order. Constructors fill the fields and build the frame at
 * once, while createQueryMessage and createOrderMessage rebuild it from whatever the setters
 * changed. Static helpers convert between percentages and codes, classify reply strings and
 * produce display text.
 */
package com.tallelix.myvario.utils;

import android.util.Log;

import com.tallelix.myvario.utils.dbentities.Zone;

public class DirectMessage {
	
	private static final String LOG_TAG = "DirectMessage" ;
	
	/**
	 * Must be non-null before any frame is built for types 199 to 202, because getCode is called
	 * on it.
	 */
	private Zone mZone;
	private int mModuleType;
	private int mModuleCount;
	private int mCommand;
	private String mMessageString;
	private Constants.MessageType mMessageType;
	
	
	/**
	 * Builds a query frame: for example, type 201, zone code 3 and count 4 give
	 * "D#201#3#4#0#0*?N/". An unknown type logs a message and leaves the frame null.
	 */
	public DirectMessage( int moduleCount, Zone zone, int mod_type ){	
		
		mZone = zone;
		mModuleCount = moduleCount;
		mModuleType = mod_type;
		setMessageType( Constants.MessageType.QUERY );
		
		switch ( mModuleType ) {
		
		case 200: {
			mMessageString = "D#"+ mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?N/";
			break;
		}	
		
		case 201: {
			mMessageString = "D#"+ mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?N/";
			break;
		}
		
		case 202: {
			mMessageString = "D#"+ mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?N/";
			break;
		}
		
		case 199: {
			mMessageString = "D#"+ (mZone.getCode()) + "#" + mModuleCount + "#0#0*?T/";
			break;
		}
		
		default: { 
			Log.d( LOG_TAG, "El tipo de módulo no es válido." );
			mMessageString = null;
			break;
		}
		}	
	}		
	
	/**
	 * Builds an order frame. Type 201 with command 50 gives "D#201#3#4#0#0*L#10/" because 50 maps
	 * to code 10. Type 200 sends the command unchanged after "Q#". Type 199 omits both the type
	 * field and the "#" after its letter, for example "D#3#4#0#0*T25/".
	 */
	public DirectMessage( int moduleCount, Zone zone, int mod_type, int instruction ){
		
		mModuleCount = moduleCount;
		mZone = zone;
		mCommand = instruction;
		mModuleType = mod_type;
		setMessageType( Constants.MessageType.ORDER );
		
		
		switch ( mModuleType ) {
		
		case 199: {
			mMessageString = "D#"+ mZone.getCode() + "#" + mModuleCount + "#0#0*" + "T" + mCommand + "/";
			break;
		}
		
		case 200: {
			mMessageString = "D#"+ mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*" + "Q#" + 
					mCommand + "/";
			break;
		}
		
		case 201: {
			mMessageString = "D#"+ mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*" + "L#" + 
					this.percentageToCode( mCommand ) + "/";
			break;
		}
		
		case 202: {
			mMessageString = "D#"+ mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*" + "M#" + 
					this.percentageToCode( mCommand ) + "/";			
			break;
		}
		
		default: { 
			Log.d( LOG_TAG, "El tipo de módulo no es válido." );
			mMessageString = null;
			break;
		}
		}
	}
	
	/**
	 * Builds nothing: messageString is stored exactly as given, with no check that it matches the
	 * other arguments.
	 */
	public DirectMessage( int moduleCount, Zone zone, int mod_type, int instruction, String messageString, Constants.MessageType type ){
			
			mZone = zone;
			mModuleCount = moduleCount;
			mModuleType = mod_type;
			mCommand = instruction;
			mMessageString = messageString;
			setMessageType( type );
		}

	
	/**
	 * Produces the same frames as the query constructor, overwrites the stored frame and returns
	 * it, or null for an unknown type.
	 */
	public String createQueryMessage(){
		
		switch ( mModuleType ) {
		
		case 200: {
			mMessageString = "D#"+ mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?N/";
			break;
		}	
		
		case 201: {
			mMessageString = "D#"+ mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?N/";
			break;
		}
		
		case 202: {
			mMessageString = "D#"+ mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?N/";
			break;
		}
		
		case 199: {
			mMessageString = "D#"+ (mZone.getCode()) + "#" + mModuleCount + "#0#0*?T/";
			break;
		}
		
		default: { 
			Log.d( LOG_TAG, "El tipo de módulo no es válido." );
			mMessageString = null;
			break;
		}
		}
		
		return mMessageString;
	}
	
	// La zona y el tipo del mensaje deben estar establecidos antes de llamar a este método...!	
	public void createOrderMessage(){
		
		// Rebuilds the order frame from the current fields, as the order constructor does. Nothing
		// is returned, so read the result with getMessageString.
		switch ( mModuleType ) {
		
		case 199: {
			mMessageString = "D#"+ mZone.getCode() + "#" + mModuleCount + "#0#0*" + "T" + mCommand + "/";
			break;
		}
		
		case 200: {
			mMessageString = "D#"+ mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*" + "Q#" + 
					mCommand + "/";
			break;
		}
		
		case 201: {
			mMessageString = "D#"+ mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*" + "L#" + 
					this.percentageToCode( mCommand ) + "/";
			break;
		}
		
		case 202: {
			mMessageString = "D#"+ mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*" + "M#" + 
					this.percentageToCode( mCommand ) + "/";			
			break;
		}
		
		default: { 
			
			Log.d( LOG_TAG, "El tipo de módulo no es válido." );
			mMessageString = null;
			break;
		}
		}
	
	}

	public int getModuleType(){ return this.mModuleType; }
	public void setModuleType( int moduleType ){ this.mModuleType = moduleType; }
	public Zone getZone(){ return this.mZone; }
	public void setZone( Zone zone ){ this.mZone = zone; }
	public int getModuleCount(){ return this.mModuleCount; }	
	public void setModuleCount( int moduleCount ){ this.mModuleCount = moduleCount; }
	public int getCommand(){ return this.mCommand; }
	public void setCommand( int command ){ this.mCommand = command; }
	public String getMessageString(){ return this.mMessageString; }
	public void setMessageString( String string ){ mMessageString = string; }
	
	/**
	 * Codes 5 to 15 step through 0 to 100 in tens, and codes 1 and 2 give 100 and 0. Any other
	 * code also returns 0, so it cannot be told apart from a real 0.
	 */
	public static int codeToPercentage( int code ){
		
		int percentage = 0;
		
		switch ( code ) {
			
			case 1:
				percentage = 100;
				break;
				
			case 2:
				percentage = 0;
				break;
				
			case 5: percentage = 0;	break;
			case 6: percentage = 10; break;
			case 7: percentage = 20; break;
			case 8: percentage = 30; break;
			case 9: percentage = 40; break;
			case 10: percentage = 50; break;
			case 11: percentage = 60; break;
			case 12: percentage = 70; break;
			case 13: percentage = 80; break;
			case 14: percentage = 90; break;
			case 15: percentage = 100; break;
		}
		
		return percentage;
	}
	
	/**
	 * Inverse of codeToPercentage: -1 and -2 pass straight through as codes 1 and 2. For type 201,
	 * 0 and 100 become 2 and 1; for other types they become 5 and 15. Any value that is not a
	 * multiple of ten within that range returns -1, which then appears in the order frame as is.
	 */
	public int percentageToCode( int percentage ){

		int code = -1;

		switch ( percentage ) {

			case -2:
				code = 2;
				break;
	
			case -1:
				code = 1;
				break;
			
			case 0: {
				if ( mModuleType == 201 ) {
					code = 2;
				}
				else {
					code = 5;
				}
				break;
			}
			
			case 10: code = 6; break;
			case 20: code = 7; break;
			case 30: code = 8; break;
			case 40: code = 9; break;
			case 50: code = 10; break;
			case 60: code = 11; break;
			case 70: code = 12; break;
			case 80: code = 13; break;
			case 90: code = 14; break;
			
			case 100: {
				if ( mModuleType == 201 ) {
					code = 1;
				}
				else {
					code = 15;
				}
				break;
			}
		}

		return code;
	}
	
	/**
	 * Same mapping with the type passed in, for use without an instance. It has no cases for -1 or
	 * -2, so those return -1.
	 */
	public static int percentageToCode( int percentage, int moduleType ){

		int code = -1;

        switch ( percentage ) {
            case 0: {
                if ( moduleType == 201 ) {
                    code = 2;
                }
                else {
                    code = 5;
                }
                break;
            }

            case 10: code = 6; break;
            case 20: code = 7; break;
            case 30: code = 8; break;
            case 40: code = 9; break;
            case 50: code = 10; break;
            case 60: code = 11; break;
            case 70: code = 12; break;
            case 80: code = 13; break;
            case 90: code = 14; break;

            case 100: {
                if ( moduleType == 201 ) {
                    code = 1;
                }
                else {
                    code = 15;
                }
                break;
            }
        }

		return code;
	}
	
	public void setMessageType( Constants.MessageType _messageType ){ this.mMessageType = _messageType; }
	
	public Constants.MessageType getMessageType(){ return this.mMessageType; }
	
	/**
	 * The order of checks matters: "OK,138" must be tested before "OK,", and "OK," before a bare
	 * "OK". For example, "OK,25" gives OK_PARAM, while "OK,138..." gives OK. Any other text,
	 * including an empty string, falls through to OPER. A null reply throws because startsWith is
	 * called on it.
	 */
	public static Constants.ServerRespCode getRespCode( final String resp ){
		
		if ( resp.startsWith( "OK,138" ) ){
			
			return (Constants.ServerRespCode.OK );
		}
		else if ( resp.startsWith( "OK," ) ){
			
			return ( Constants.ServerRespCode.OK_PARAM );
		}
		else if ( resp.startsWith( "OPOK," ) ){
			
			return ( Constants.ServerRespCode.OK_PARAM );
		}
		else if ( resp.startsWith( "OK" ) ){
			
			return ( Constants.ServerRespCode.OK );
		}
		else if ( resp.startsWith( "OPOK" ) ){
			
			return ( Constants.ServerRespCode.OPOK );
		}
		else if ( resp.startsWith( "ER" ) ){
			
			return ( Constants.ServerRespCode.ER );
		}
		else {
			return ( Constants.ServerRespCode.OPER );
		}
	}
	
	/**
	 * Although default is written first, types 200 and 199 still reach their own cases. For other
	 * types, 0, 2 and 4 show "OFF" for type 201 and "0 %" otherwise, and 1 and 3 show "100 %".
	 * Every other value is printed followed by " %".
	 */
	public static String getValueToDisplayFromResp( int resp, int module_type, int function ){
		
		switch ( module_type )
		{
			default:
			{
				switch( resp )
				{
					case 0:
					case 2:
					case 4:
					{
						if( module_type == 201 ){
                            return "OFF";
                        }
                        else {
                            return "0 %";
                        }
					}
					case 1:
					case 3:
						return "100 %";
				}
				switch( resp )
				{
                    case 10: return "10 %";
					case 20: return "20 %";
					case 30: return "30 %";
					case 40: return "40 %";
					case 50: return "50 %";
					case 60: return "60 %";
					case 70: return "70 %";
					case 80: return "80 %";
					case 90: return "90 %";
					case 100: return "100 %";
					default: return resp + " %";
				}
			}
			case 200:
			{
				if ( resp == 1 ){
                    return "ON";
                }
                else {
                    return "OFF";
                }
			}
			case 199:
			{
				// Functions 36 and 136 are shown in Fahrenheit, treating 32 or below as off; all
				// others are shown in Celsius, treating 0 or below as off.
				if( ( function == 36 ) || ( function == 136 ) )
				{
					if ( resp <= 32 ){
                        return "OFF";
                    }
                    else {
                        return resp + " \u00baF";
                    }

				}
				if ( resp <= 0 ){
                    return "OFF";
                }
                else {
                    return resp + " \u00baC";
                }
			}
		}
	}
	
	/**
	 * For types other than 199 and 200, the value is read as a code from percentageToCode, and an
	 * unknown code returns null. Type 199 appends the given symbol after the degree sign.
	 */
	public static String getTextualInstruction( int module_type, int value, String symbol )
	{
		switch( module_type )
		{
			case 199: { //TERMÓMETRO
				if ( value == 0 ){ return "OFF";}
				else { return ( value + " \u00ba" + symbol ); }
			}
			
			case 200: { //INTERRUPTOR
				if ( value == 1 ){ return "ON";	}
				else { return "OFF"; }
			}
			
			default: //DIMER, RGB, PERSIANAS, IMPULSO
			{
				switch(value)
				{
					case 1: 
					case 15: return "100 %";
					case 2: return "OFF";
					case 5: return "0 %";
					case 6: return "10 %";
					case 7: return "20 %";
					case 8: return "30 %";
					case 9: return "40 %";
					case 10: return "50 %";
					case 11: return "60 %";
					case 12: return "70 %";
					case 13: return "80 %";
					case 14: return "90 %";
					default: return null;
				}
			}
		}
	}

}
