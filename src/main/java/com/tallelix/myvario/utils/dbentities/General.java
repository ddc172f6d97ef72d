package com.tallelix.myvario.utils.dbentities;

/**
 * Holds the installation-wide settings as one record. The 0/1 fields are stored as int flags, not
 * boolean.
 */
public class General {

	private long id;
	
	/**
	 * Kept as a String; its format is whatever the caller stores.
	 */
	private String instalationDate;
	
	//Id of user that created the current instalation.
	private int instalationIdA;
	
	//Id of instalation using that user
	private int instalationIdB;
	
	//Id of the gateway in the cloud that will be associated to this instalation.
	private int instalationIdU;
	/**
	 * Instalation password
	 */
	private String instalationPassword;
	
	//Main port in the case of local connection.
	private int mainPort;
	
	//URL address in the case of local connection.
	private String mainUrl;
	
	//Gateway in the case of local connection.
	private String mainGateway;
	
	//Network mask in the case of local connection.
	private String mainMask;
	
	//Id that identifies programs downloaded for Charges.
	private int programsCargasSyncId;
	
	//Id that identifies programs downloaded for Air Conditioning.
	private int programsClimaSyncId;
	
	//Id that identifies programs downloaded for Lights.
	private int programsLucesSyncId;
	
	//Id that identifies programs downloaded for Blinds.
	private int programsPersianasSyncId;
	
	//(0 or 1) Activate or desactivate Push notifications to user.
	private int pushNotificationsActive;
	
	//(0 or 1) Data will be requested when configuring instalation.
	private int requestPasswdInConfiguration;
	
	//(0 or 1) Data will be requested when configuring a module.
	private int requestPasswdInModuleConf;
	
	//(0 or 1) Data will be requested when configuring a scene.
	private int requestPasswdInSceneConf;
	
	//(0 or 1) Data will be requested when configuring a sensor.
	private int requestPasswdInSensorConf;
	
	//(0 or 1) Data will be requested when activating the security zone.
	private int requestPasswdInSecurityActivation;
	
	//(0 or 1) There will be notifications when security is activated.
	private int smsNotificationsActive;
	
	/**
	 * Id (associated to last synced) used to know the time of last configuration synchronized.
	 */
	private int synchronizationId;
	
	/**
	 * String used to store Native Android Token.
	 */
	private String storedToken;
	
	/**
	 * Server used for cloud configuration synchronizations and push notifications.
	 */
	private int nodeServerToUse;
	
	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public String getInstalationDate() {
		return instalationDate;
	}

	public void setInstalationDate(String instalationDate) {
		this.instalationDate = instalationDate;
	}

	public int getInstalationIdA() {
		return instalationIdA;
	}

	public void setInstalationIdA(int instalationIdA) {
		this.instalationIdA = instalationIdA;
	}

	public int getInstalationIdB() {
		return instalationIdB;
	}

	public void setInstalationIdB(int instalationIdB) {
		this.instalationIdB = instalationIdB;
	}

	public int getInstalationIdU() {
		return instalationIdU;
	}

	public void setInstalationIdU(int instalationIdU) {
		this.instalationIdU = instalationIdU;
	}

	public String getInstalationPassword() {
		return instalationPassword;
	}

	public void setInstalationPassword(String instalationPassword) {
		this.instalationPassword = instalationPassword;
	}
	
	public int getMainPort() {
		return mainPort;
	}

	public void setMainPort(int mainPort) {
		this.mainPort = mainPort;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public String getMainGateway() {
		return mainGateway;
	}

	public void setMainGateway(String mainGateway) {
		this.mainGateway = mainGateway;
	}

	public String getMainMask() {
		return mainMask;
	}

	public void setMainMask(String mainMask) {
		this.mainMask = mainMask;
	}
	
	public int getProgramsCargasSyncId() {
		return programsCargasSyncId;
	}

	public void setProgramsCargasSyncId(int programsCargasSyncId) {
		this.programsCargasSyncId = programsCargasSyncId;
	}

	public int getProgramsClimaSyncId() {
		return programsClimaSyncId;
	}

	public void setProgramsClimaSyncId(int programsClimaSyncId) {
		this.programsClimaSyncId = programsClimaSyncId;
	}

	public int getProgramsLucesSyncId() {
		return programsLucesSyncId;
	}

	public void setProgramsLucesSyncId(int programsLucesSyncId) {
		this.programsLucesSyncId = programsLucesSyncId;
	}

	public int getProgramsPersianasSyncId() {
		return programsPersianasSyncId;
	}

	public void setProgramsPersianasSyncId(int programsPersianasSyncId) {
		this.programsPersianasSyncId = programsPersianasSyncId;
	}
	

	public int getPushNotificationsActive() {
		return pushNotificationsActive;
	}

	public void setPushNotificationsActive(int pushNotificationsActive) {
		this.pushNotificationsActive = pushNotificationsActive;
	}

	public int getRequestPasswdInConfiguration() {
		return requestPasswdInConfiguration;
	}

	public void setRequestPasswdInConfiguration(int requestPasswdInConfiguration) {
		this.requestPasswdInConfiguration = requestPasswdInConfiguration;
	}

	public int getRequestPasswdInModuleConf() {
		return requestPasswdInModuleConf;
	}

	public void setRequestPasswdInModuleConf(int requestPasswdInModuleConf) {
		this.requestPasswdInModuleConf = requestPasswdInModuleConf;
	}

	public int getRequestPasswdInSceneConf() {
		return requestPasswdInSceneConf;
	}

	public void setRequestPasswdInSceneConf(int requestPasswdInSceneConf) {
		this.requestPasswdInSceneConf = requestPasswdInSceneConf;
	}

	public int getRequestPasswdInSensorConf() {
		return requestPasswdInSensorConf;
	}

	public void setRequestPasswdInSensorConf(int requestPasswdInSensorConf) {
		this.requestPasswdInSensorConf = requestPasswdInSensorConf;
	}

	public int getRequestPasswdInSecurityActivation() {
		return requestPasswdInSecurityActivation;
	}

	public void setRequestPasswdInSecurityActivation(int requestPasswdInSecurityActivation) {
		this.requestPasswdInSecurityActivation = requestPasswdInSecurityActivation;
	}

	public int getSmsNotificationsActive() {
		return smsNotificationsActive;
	}

	public void setSmsNotificationsActive(int smsNotificationsActive) {
		this.smsNotificationsActive = smsNotificationsActive;
	}

	public int getSynchronizationId() {
		return synchronizationId;
	}

	public void setSynchronizationId(int synchronizationId) {
		this.synchronizationId = synchronizationId;
	}

	public String getStoredToken() {
		return storedToken;
	}

	public void setStoredToken(String storedToken) {
		this.storedToken = storedToken;
	}

	public int getNodeServerToUse() {
		return nodeServerToUse;
	}

	public void setNodeServerToUse(int nodeServerToUse) {
		this.nodeServerToUse = nodeServerToUse;
	}
}
