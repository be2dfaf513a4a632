// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import stubs.HostStore;

public class CourseDbLoader {
	public static final String TYPE = "CourseDbLoader";

	public Course loadById(Id id) throws KeyNotFoundException, PersistenceException {
		return HostStore.get().findCourse(id);
	}

	public Course loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException {
		return HostStore.get().findCourseByBatchUid(batchUid);
	}
}
