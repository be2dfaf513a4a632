// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist.gradebook;

import java.util.List;

import blackboard.data.gradebook.Lineitem;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import stubs.HostStore;

public class LineitemDbLoader {
	public List<Lineitem> loadByCourseId(Id courseId) throws PersistenceException {
		return HostStore.get().lineitemsOfCourse(courseId);
	}
}
