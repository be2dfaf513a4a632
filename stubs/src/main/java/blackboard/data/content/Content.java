// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data.content;

import blackboard.base.FormattedText;
import blackboard.data.ExtendedData;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class Content {
	public static final DataType DATA_TYPE = new DataType("Content");

	private Id id;
	private Id courseId;
	private Id parentId;
	private String title = "";
	private FormattedText body = new FormattedText("", FormattedText.Type.SMART_TEXT);
	private String contentHandler = "";
	private boolean folder;
	private ExtendedData extendedData = new ExtendedData();

	/** Null until the content is first persisted. */
	public Id getId() {
		// An unsaved content item gives null here, unlike the host, where a new object's id is
		// Id.UNSET_ID, so a call such as getId().isSet() on unsaved content throws in this stub.
		return id;
	}

	public void setId(Id id) {
		this.id = id;
	}

	public Id getCourseId() {
		return courseId;
	}

	public void setCourseId(Id courseId) {
		this.courseId = courseId;
	}

	public Id getParentId() {
		return parentId;
	}

	public void setParentId(Id parentId) {
		this.parentId = parentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public FormattedText getBody() {
		return body;
	}

	public void setBody(FormattedText body) {
		this.body = body;
	}

	public String getContentHandler() {
		return contentHandler;
	}

	public void setContentHandler(String contentHandler) {
		this.contentHandler = contentHandler;
	}

	public boolean getIsFolder() {
		return folder;
	}

	public void setIsFolder(boolean folder) {
		this.folder = folder;
	}

	public ExtendedData getExtendedData() {
		return extendedData;
	}

	public void setExtendedData(ExtendedData extendedData) {
		this.extendedData = extendedData;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + " \"" + title + "\" handler=" + contentHandler + " course="
				+ courseId + " parent=" + parentId + (folder ? " folder" : "") + "]";
	}
}
