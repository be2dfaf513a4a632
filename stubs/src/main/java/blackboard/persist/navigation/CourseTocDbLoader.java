// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist.navigation;

import java.util.List;

import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import stubs.HostStore;

public class CourseTocDbLoader {
	public List<CourseToc> loadByCourseId(Id courseId) throws PersistenceException {
		return HostStore.get().getTocs(courseId);
	}
}
