// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist;

import java.util.HashMap;
import java.util.Map;

import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.LineitemDbLoader;
import blackboard.persist.gradebook.LineitemDbPersister;
import blackboard.persist.gradebook.ScoreDbLoader;
import blackboard.persist.gradebook.ScoreDbPersister;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.user.UserDbLoader;
import stubs.HostStore;

/** Hands out the loaders and persisters by name; all of them work on the one HostStore. */
public class BbPersistenceManager {
	private final Map<String, Object> loaders = new HashMap<String, Object>();
	private final Map<String, Object> persisters = new HashMap<String, Object>();

	/**
	 * Only these seven loaders and three persisters exist in this stub, and any other name throws
	 * PersistenceException, whereas the host's manager hands out each loader and persister type it
	 * registers.
	 */
	public BbPersistenceManager() {
		loaders.put("ContentDbLoader", new ContentDbLoader());
		loaders.put("CourseTocDbLoader", new CourseTocDbLoader());
		loaders.put(CourseDbLoader.TYPE, new CourseDbLoader());
		loaders.put(CourseMembershipDbLoader.TYPE, new CourseMembershipDbLoader());
		loaders.put(UserDbLoader.TYPE, new UserDbLoader());
		loaders.put("LineitemDbLoader", new LineitemDbLoader());
		loaders.put("ScoreDbLoader", new ScoreDbLoader());
		persisters.put("ContentDbPersister", new ContentDbPersister());
		persisters.put("LineitemDbPersister", new LineitemDbPersister());
		persisters.put("ScoreDbPersister", new ScoreDbPersister());
	}

	public Object getLoader(String name) throws PersistenceException {
		Object loader = loaders.get(name);
		if (loader == null) {
			throw new PersistenceException("no loader named " + name);
		}
		return loader;
	}

	public Object getPersister(String name) throws PersistenceException {
		Object persister = persisters.get(name);
		if (persister == null) {
			throw new PersistenceException("no persister named " + name);
		}
		return persister;
	}

	/** Reads an id written as _N_1. */
	public Id generateId(DataType dataType, String text) throws PersistenceException {
		return HostStore.parseId(dataType, text);
	}
}
