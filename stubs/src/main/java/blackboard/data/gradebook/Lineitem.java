// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data.gradebook;

import java.util.Calendar;
import java.util.List;

import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.persist.Id;
import stubs.HostStore;

/** A gradebook column. */
public class Lineitem {
	public enum AssessmentLocation { INTERNAL, EXTERNAL }

	/** Title and type of the scale a new column starts with. */
	private static final String DEFAULT_SCALE = "Score";

	private Id id;
	private Id courseId;
	private String assessmentId;
	private AssessmentLocation assessmentLocation;
	private String name;
	private boolean available;
	private float pointsPossible;
	private String type;
	private float weight;
	private Calendar modifiedDate;
	private Calendar dateChanged;
	private OutcomeDefinition outcomeDefinition =
			new OutcomeDefinition(new OutcomeDefinitionScale(DEFAULT_SCALE, DEFAULT_SCALE));

	/** Null until the column is first persisted. */
	public Id getId() {
		// A column that was never persisted gives null here, whereas the host gives Id.UNSET_ID;
		// getScores then asks the store for the scores of a null id.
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

	public String getAssessmentId() {
		return assessmentId;
	}

	public AssessmentLocation getAssessmentLocation() {
		return assessmentLocation;
	}

	public void setAssessmentId(String assessmentId, AssessmentLocation location) {
		this.assessmentId = assessmentId;
		this.assessmentLocation = location;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIsAvailable(boolean available) {
		this.available = available;
	}

	public float getPointsPossible() {
		return pointsPossible;
	}

	public void setPointsPossible(float pointsPossible) {
		this.pointsPossible = pointsPossible;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public void setModifiedDate(Calendar modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public void setDateChanged(Calendar dateChanged) {
		this.dateChanged = dateChanged;
	}

	public OutcomeDefinition getOutcomeDefinition() {
		return outcomeDefinition;
	}

	/** The scores the host holds for this column (empty before it is persisted). */
	public List<Score> getScores() {
		return HostStore.get().scoresOfLineitem(id);
	}

	@Override
	public String toString() {
		return "Lineitem[" + id + " course=" + courseId + " assessmentId=" + assessmentId + " (" + assessmentLocation
				+ ") \"" + name + "\" type=" + type + " points=" + pointsPossible + " weight=" + weight
				+ " available=" + available + " " + outcomeDefinition + "]";
	}
}
