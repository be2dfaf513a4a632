// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist.course;

import java.util.ArrayList;
import java.util.List;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import stubs.HostStore;

public class CourseMembershipDbLoader {
	public static final String TYPE = "CourseMembershipDbLoader";

	public CourseMembership loadByCourseAndUserId(Id courseId, Id userId)
			throws KeyNotFoundException, PersistenceException {
		return HostStore.get().findMembership(courseId, userId);
	}

	public List<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role)
			throws PersistenceException {
		List<CourseMembership> result = new ArrayList<CourseMembership>();
		for (CourseMembership membership : HostStore.get().getMemberships(courseId)) {
			if (membership.getRole() == role) {
				result.add(membership);
			}
		}
		return result;
	}

	/** The memberships whose role carries the instructor flag (instructors and teaching assistants). */
	public List<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId) throws PersistenceException {
		List<CourseMembership> result = new ArrayList<CourseMembership>();
		for (CourseMembership membership : HostStore.get().getMemberships(courseId)) {
			if (HostStore.hasInstructorFlag(membership.getRole())) {
				result.add(membership);
			}
		}
		return result;
	}
}
