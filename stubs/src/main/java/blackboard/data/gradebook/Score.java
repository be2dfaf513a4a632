// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data.gradebook;

import java.util.Calendar;
import java.util.List;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.Id;

/** One course member's score in one column. */
public class Score {
	public enum AttemptLocation { INTERNAL, EXTERNAL }

	private Id id;
	private Id lineitemId;
	private Id courseMembershipId;
	private String attemptId;
	private AttemptLocation attemptLocation;
	private String grade;
	private Calendar dateAdded;
	private Calendar dateChanged;
	private Calendar modifiedDate;
	private final Outcome outcome = new Outcome();

	/** Null until the score is first persisted. */
	public Id getId() {
		return id;
	}

	public void setId(Id id) {
		this.id = id;
	}

	public Id getLineitemId() {
		return lineitemId;
	}

	public void setLineitemId(Id lineitemId) {
		this.lineitemId = lineitemId;
	}

	public Id getCourseMembershipId() {
		return courseMembershipId;
	}

	public void setCourseMembershipId(Id courseMembershipId) {
		this.courseMembershipId = courseMembershipId;
	}

	public String getAttemptId() {
		return attemptId;
	}

	public void setAttemptId(String attemptId, AttemptLocation location) {
		this.attemptId = attemptId;
		this.attemptLocation = location;
	}

	public String getGrade() {
		return grade;
	}

	/**
	 * Sets the grade text, the outcome's numeric score (0 when the text is not a number) and its one
	 * attempt.
	 */
	public void setGrade(String grade) {
		this.grade = grade;
		float value = 0f;
		if (grade != null) {
			try {
				value = Float.parseFloat(grade.trim());
			} catch (NumberFormatException e) {
				value = 0f;
			}
		}
		outcome.setScore(value);
		List<Attempt> attempts = outcome.getAttemptList();
		if (attempts.isEmpty()) {
			attempts.add(new Attempt());
		}
		Attempt attempt = attempts.get(0);
		attempt.setGrade(grade);
		attempt.setScore(value);
	}

	public Outcome getOutcome() {
		return outcome;
	}

	public void setDateAdded(Calendar dateAdded) {
		this.dateAdded = dateAdded;
	}

	public void setDateChanged(Calendar dateChanged) {
		this.dateChanged = dateChanged;
	}

	public void setModifiedDate(Calendar modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	@Override
	public String toString() {
		return "Score[" + id + " column=" + lineitemId + " membership=" + courseMembershipId + " grade=" + grade
				+ " attemptId=" + attemptId + " (" + attemptLocation + ") " + outcome + "]";
	}
}
