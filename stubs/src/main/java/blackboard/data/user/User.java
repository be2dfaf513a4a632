// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data.user;

import blackboard.persist.DataType;
import blackboard.persist.Id;

public class User {
	/**
	 * There are only two system roles here, while the host's own SystemRole type has more, such as
	 * COURSE_CREATOR and SYSTEM_SUPPORT.
	 */
	public enum SystemRole { SYSTEM_ADMIN, NONE }

	public static final DataType DATA_TYPE = new DataType("User");

	private final Id id;
	private final String userName;
	private final String givenName;
	private final String familyName;
	private final String emailAddress;
	private final SystemRole systemRole;

	public User(Id id, String userName, String givenName, String familyName, String emailAddress,
			SystemRole systemRole) {
		this.id = id;
		this.userName = userName;
		this.givenName = givenName;
		this.familyName = familyName;
		this.emailAddress = emailAddress;
		this.systemRole = systemRole;
	}

	public Id getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public SystemRole getSystemRole() {
		return systemRole;
	}

	@Override
	public String toString() {
		return "User[" + id + " " + userName + " " + systemRole + "]";
	}
}
