// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data.course;

import java.util.Calendar;

import blackboard.persist.DataType;
import blackboard.persist.Id;

public class Course {
	public static final DataType DATA_TYPE = new DataType("Course");

	private final Id id;
	private final String courseId;
	private final String title;
	private final String batchUid;
	private final boolean available;
	private final Calendar endDate;

	public Course(Id id, String courseId, String title, String batchUid, boolean available, Calendar endDate) {
		this.id = id;
		this.courseId = courseId;
		this.title = title;
		this.batchUid = batchUid;
		this.available = available;
		this.endDate = endDate;
	}

	public Id getId() {
		return id;
	}

	/** The course's own short name, such as NET-101 (not its Id). */
	public String getCourseId() {
		return courseId;
	}

	public String getTitle() {
		return title;
	}

	public String getDisplayTitle() {
		return title;
	}

	public String getBatchUid() {
		return batchUid;
	}

	public boolean getIsAvailable() {
		return available;
	}

	/** The end date, or null when the course has none. */
	public Calendar getEndDate() {
		return endDate == null ? null : (Calendar) endDate.clone();
	}

	@Override
	public String toString() {
		return "Course[" + id + " " + courseId + " \"" + title + "\" batchUid=" + batchUid + " available="
				+ available + "]";
	}
}
