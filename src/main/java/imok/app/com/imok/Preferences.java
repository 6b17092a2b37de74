/*
 * Holds one user's alert settings as a plain mutable record: message texts, a chosen contact
 * value, int flags, a home network name, an emergency number, a repeat time and three counters.
 * Four constructors fill different subsets of the fields, and after that each field is read and
 * changed only through its getter and setter pair. PreferencesFragment loads an instance from
 * DatabaseManager, changes one flag and passes the whole record back to be saved.
 */
package imok.app.com.imok;

import android.content.Context;

public class Preferences {

	/**
	 * Set only by the three-argument constructor or by setId; the other constructors leave it at
	 * 0.
	 */
	private int id;
	private String user;
	private String okMsg;
	private String badMsg;
	private String prioritario;
	/**
	 * The flags are stored as int rather than boolean. PreferencesFragment writes only 0 or 1 into
	 * them, but nothing here limits the range.
	 */
	private int hideAlerta;
	private int enviarBatteria;
	private int enviarCheguei;
	private String homeSSID;
	private String emergencyNumber;
	private int minimizeApplicationOnEmergency;
	private int keepLocation;
	/**
	 * The three counters start at 0 under every constructor, either from these initializers or
	 * from explicit assignments.
	 */
	private int numVerde=0;
	private int numVermelho=0;
	private int numAmarelo=0;
	private int tempoRepeticao;

	/**
	 * Class-wide message values that the three-argument constructor copies into okMsg and badMsg.
	 * Because they are private, only code in this class can assign them.
	 */
	private static String OK;
	private static String BAD;
	
	public static final String GCM_SEND_TOKEN_TO_SERVER = "imok.app.com.imok.GCM_SEND_TOKEN_TO_SERVER";
	public static final String REGISTRATION_COMPLETE = "imok.app.com.imok.registrationComplete";
	public static final String GCM_USER_REGISTRETED = "imok.app.com.imok.GCM_USER_REGISTRETED";
	public static final String GCM_TOKEN = "imok.app.com.imok.GCM_TOKEN";
	
	
	
	/**
	 * Takes the message texts from the static OK and BAD rather than from arguments. Every field
	 * not assigned here keeps its Java default of 0 or null.
	 */
	public Preferences(String user, String prioritario, int id) {
		super();
		this.user = user;
		this.prioritario = prioritario;
		this.okMsg = OK;
		this.badMsg = BAD;
		this.id = id;
	}
	
	/**
	 * Builds an empty record with every int at 0. The text fields are null, and homeSSID and
	 * emergencyNumber are null as well, not empty strings.
	 */
	public Preferences() { 
		this.user = null;
		this.badMsg = null;
		this.okMsg = null;
		this.prioritario = null;
		this.numAmarelo = 0;
		this.numVerde = 0;
		this.numVermelho = 0;
	}
	
	/**
	 * Sets only the four text fields, so id and every flag stay at 0.
	 */
	public Preferences(String user,String prioritario, String ok, String bad) {
		this.user = user;
		this.badMsg = bad;
		this.okMsg = ok;
		this.prioritario = prioritario;
	}
	
	/**
	 * Builds the first-run defaults. The message texts and the emergency number come from string
	 * resources, enviarBatteria and enviarCheguei are 1, hideAlerta and
	 * minimizeApplicationOnEmergency are 0, tempoRepeticao is 45 and homeSSID is empty rather than
	 * null. keepLocation is not assigned, so it stays at 0.
	 */
	public Preferences(String user,Context ctx) {
		this.user = user;
		this.prioritario = "empty";
		this.okMsg = ctx.getResources().getString(R.string.okMsg);
		this.badMsg = ctx.getResources().getString(R.string.badMsg);
		this.homeSSID = "";
		this.numAmarelo = 0;
		this.numVerde = 0;
		this.numVermelho = 0;
		this.hideAlerta = 0;
		this.enviarBatteria = 1;
		this.setEmergencyNumber(ctx.getResources().getString(R.string.policia));
		this.enviarCheguei = 1;
		this.tempoRepeticao = 45;
		this.minimizeApplicationOnEmergency = 0;
	}
	
	public String getEmergencyNumber() {
		return emergencyNumber;
	}

	public void setEmergencyNumber(String emergencyNumber) {
		this.emergencyNumber = emergencyNumber;
	}

	public int getNumVerde() {
		return numVerde;
	}


	public void setNumVerde(int numVerde) {
		this.numVerde = numVerde;
	}


	public int getNumAmarelo() {
		return numAmarelo;
	}


	public void setNumAmarelo(int numAmarelo) {
		this.numAmarelo = numAmarelo;
	}


	public int getNumVermelho() {
		return numVermelho;
	}


	public void setNumVermelho(int numVermelho) {
		this.numVermelho = numVermelho;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}


	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPrioritario() {
		return prioritario;
	}

	public void setPrioritario(String prioritario) {
		this.prioritario = prioritario;
	}

	public String getOkMsg() {
		return okMsg;
	}

	public void setOkMsg(String okMsg) {
		this.okMsg = okMsg;
	}

	public String getBadMsg() {
		return badMsg;
	}

	public void setBadMsg(String badMsg) {
		this.badMsg = badMsg;
	}

	public int getHideAlerta() {
		return hideAlerta;
	}

	public void setHideAlerta(int hideAlerta) {
		this.hideAlerta = hideAlerta;
	}

	public int getEnviarBatteria() {
		return enviarBatteria;
	}

	public void setEnviarBatteria(int enviarBatteria) {
		this.enviarBatteria = enviarBatteria;
	}

	public String getHomeSSID() {
		return homeSSID;
	}

	public void setHomeSSID(String homeSSID) {
		this.homeSSID = homeSSID;
	}

	public int getEnviarCheguei() {
		return enviarCheguei;
	}

	public void setEnviarCheguei(int enviarCheguei) {
		this.enviarCheguei = enviarCheguei;
	}

	public int getTempoRepeticao() {
		return tempoRepeticao;
	}

	public void setTempoRepeticao(int tempoRepeticao) {
		this.tempoRepeticao = tempoRepeticao;
	}

	public int getMinimizeApplicationOnEmergency() {
		return minimizeApplicationOnEmergency;
	}

	public int getKeepLocation() {
		return keepLocation;
	}

	public void setKeepLocation(int keepLocation) {
		this.keepLocation = keepLocation;
	}

	public void setMinimizeApplicationOnEmergency(
			int minimizeApplicationOnEmergency) {
		this.minimizeApplicationOnEmergency = minimizeApplicationOnEmergency;
	}
}
