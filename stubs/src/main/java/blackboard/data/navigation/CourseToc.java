// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data.navigation;

import blackboard.persist.Id;

/** An entry of a course's menu; a content area entry points at its folder. */
public class CourseToc {
	private final Id id;
	private final Id contentId;

	public CourseToc(Id id, Id contentId) {
		this.id = id;
		this.contentId = contentId;
	}

	public Id getId() {
		return id;
	}

	public Id getContentId() {
		return contentId;
	}

	@Override
	public String toString() {
		return "CourseToc[" + id + " content=" + contentId + "]";
	}
}
