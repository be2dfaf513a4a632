// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data.content;

import blackboard.persist.DataType;

public class CourseDocument extends Content {
	public static final DataType DATA_TYPE = new DataType("CourseDocument");
}
