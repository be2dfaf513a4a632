// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.PersistenceException;
import stubs.HostStore;

public class OutcomeDefinitionDbPersister {
	public static class Default {
		private static final OutcomeDefinitionDbPersister INSTANCE = new OutcomeDefinitionDbPersister();

		public static OutcomeDefinitionDbPersister getInstance() {
			return INSTANCE;
		}
	}

	public void persist(OutcomeDefinition definition) throws PersistenceException {
		HostStore.get().persistOutcomeDefinition(definition);
	}
}
