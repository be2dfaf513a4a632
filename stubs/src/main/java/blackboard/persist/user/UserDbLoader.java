// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist.user;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import stubs.HostStore;

public class UserDbLoader {
	public static final String TYPE = "UserDbLoader";

	public User loadById(Id id) throws KeyNotFoundException, PersistenceException {
		return HostStore.get().findUser(id);
	}
}
