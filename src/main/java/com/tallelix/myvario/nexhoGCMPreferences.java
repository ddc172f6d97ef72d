/*
 * Constant preference keys and the broadcast action name that the token unregistration service
 * reads and writes.
 */
package com.tallelix.myvario;

public class nexhoGCMPreferences {
	
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String TOKEN_VALUE = "";
	public static final String LAST_STORED_TOKEN = "";
}
