// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.persist.PersistenceException;
import stubs.HostStore;

public class OutcomeDefinitionScaleDbPersister {
	public static class Default {
		private static final OutcomeDefinitionScaleDbPersister INSTANCE = new OutcomeDefinitionScaleDbPersister();

		public static OutcomeDefinitionScaleDbPersister getInstance() {
			return INSTANCE;
		}
	}

	public void persist(OutcomeDefinitionScale scale) throws PersistenceException {
		HostStore.get().persistScale(scale);
	}
}
