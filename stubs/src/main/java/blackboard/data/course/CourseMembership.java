// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data.course;

import blackboard.persist.Id;

public class CourseMembership {
	/**
	 * There are only four roles here, while the host's own Role type also has others, such as
	 * GRADER and GUEST.
	 */
	public enum Role { INSTRUCTOR, TEACHING_ASSISTANT, COURSE_BUILDER, STUDENT }

	private final Id id;
	private final Id courseId;
	private final Id userId;
	private final Role role;
	private final boolean available;

	public CourseMembership(Id id, Id courseId, Id userId, Role role, boolean available) {
		this.id = id;
		this.courseId = courseId;
		this.userId = userId;
		this.role = role;
		this.available = available;
	}

	public Id getId() {
		return id;
	}

	public Id getCourseId() {
		return courseId;
	}

	public Id getUserId() {
		return userId;
	}

	public Role getRole() {
		return role;
	}

	public boolean getIsAvailable() {
		return available;
	}

	@Override
	public String toString() {
		return "CourseMembership[" + id + " course=" + courseId + " user=" + userId + " " + role + " available="
				+ available + "]";
	}
}
