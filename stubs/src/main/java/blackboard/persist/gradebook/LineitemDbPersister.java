// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist.gradebook;

import blackboard.data.gradebook.Lineitem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import stubs.HostStore;

public class LineitemDbPersister {
	public void persist(Lineitem lineitem) throws PersistenceException {
		HostStore.get().persistLineitem(lineitem);
	}

	/** Removes the column, and with it any scores it still has. */
	public void deleteById(Id id) throws KeyNotFoundException, PersistenceException {
		HostStore.get().deleteLineitem(id);
	}
}
