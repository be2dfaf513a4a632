// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.platform.persistence;

import blackboard.persist.BbPersistenceManager;

public class PersistenceServiceFactory {
	private static final PersistenceServiceFactory INSTANCE = new PersistenceServiceFactory();

	private final BbPersistenceManager manager = new BbPersistenceManager();

	private PersistenceServiceFactory() {
	}

	public static PersistenceServiceFactory getInstance() {
		return INSTANCE;
	}

	public BbPersistenceManager getDbPersistenceManager() {
		return manager;
	}
}
