/*
 * Holds an experiment id and name. toString shows only the name, while equals and hashCode use
 * both fields.
 */
package NCTR.app.arraytrack.vs2;

public class ExpItem {
	/**
	 * SELECT and NEW share id -1 and differ only by name, so equals still tells them apart.
	 */
	public static ExpItem SELECT = new ExpItem(-1, EnumConstants.SELECT);
	public static ExpItem NEW = new ExpItem(-1, EnumConstants.NEW);
	private long expId;
	private String expName;

	public ExpItem(long id, String name) {
		expId = id;
		expName = name;
	}

	public long getExpId() {
		return (expId);
	}

	public String getExpName() {
		return (expName);
	}

	public String toString() {
		return (expName);
	}

	/**
	 * Both setters change hashCode, so an item must not be mutated while it is stored in a
	 * hash-based collection.
	 */
	public void setExpId(long id) {
		expId = id;
	}

	public void setExpName(String name) {
		expName = name;
	}

	public int hashCode() {
		return (int) expId
				+ (expName == null ? 0 : expName.hashCode());
	}

	public boolean equals(Object o) {
		if (!(o instanceof ExpItem)) {
			return (false);
		}
		if (o == null) {
			return (false);
		}
		ExpItem ei = (ExpItem) o;
		if (expId == ei.expId && (expName == null ? ei.expName == null : expName.equals(ei.expName))) {
			return (true);
		}
		return (false);

	}

}
