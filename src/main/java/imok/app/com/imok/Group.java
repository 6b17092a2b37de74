package imok.app.com.imok;

import java.io.Serializable;

/**
 * A group of contacts. members holds a JSON array of {"name","cel"} objects. Serializable so it
 * can travel as an Intent extra.
 */
public class Group implements Serializable {

	private long id;
	private String name;
	private boolean enabled;
	private String members;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getMembers() {
		return members;
	}

	public void setMembers(String members) {
		this.members = members;
	}
}
