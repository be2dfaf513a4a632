// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist.gradebook;

import blackboard.data.gradebook.Score;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import stubs.HostStore;

public class ScoreDbPersister {
	/** Stores the score; it replaces any score the same membership already has in the column. */
	public void persist(Score score) throws PersistenceException {
		HostStore.get().persistScore(score);
	}

	public void deleteById(Id id) throws KeyNotFoundException, PersistenceException {
		HostStore.get().deleteScore(id);
	}
}
