/*
 * Holds one alert contact as plain fields with getters and setters; the detail screens receive its
 * database id under the "cel" extra, and because it is Serializable the whole object can also
 * travel as the "contact" extra.
 */
package imok.app.com.imok;

import java.io.Serializable;

/**
 * A contact that receives the user's alerts. Serializable so it can travel as an Intent extra.
 */
public class Anjo implements Serializable {

	private int id;
	private String name;
	private String phoneNumber;
	private String user;
	private byte[] foto;
	/**
	 * Set to 1 when the backend sync finds this number among its users and back to 0 when it does
	 * not, as the contact tests check.
	 */
	private int iokay;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public byte[] getFoto() {
		return foto;
	}

	public void setFoto(byte[] foto) {
		this.foto = foto;
	}

	public int getIokay() {
		return iokay;
	}

	public void setIokay(int iokay) {
		this.iokay = iokay;
	}
}
