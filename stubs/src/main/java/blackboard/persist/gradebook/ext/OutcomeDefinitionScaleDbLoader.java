// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import stubs.HostStore;

public class OutcomeDefinitionScaleDbLoader {
	public static class Default {
		private static final OutcomeDefinitionScaleDbLoader INSTANCE = new OutcomeDefinitionScaleDbLoader();

		public static OutcomeDefinitionScaleDbLoader getInstance() {
			return INSTANCE;
		}
	}

	public OutcomeDefinitionScale loadByCourseIdAndTitle(Id courseId, String title)
			throws KeyNotFoundException, PersistenceException {
		return HostStore.get().findCourseScale(courseId, title);
	}
}
