// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data.gradebook.impl;

import java.util.Calendar;

/** One attempt behind a score: its grade, its numeric score and when it was made. */
public class Attempt {
	private String grade;
	private float score;
	private Calendar attemptedDate;

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public Calendar getAttemptedDate() {
		return attemptedDate;
	}

	public void setAttemptedDate(Calendar attemptedDate) {
		this.attemptedDate = attemptedDate;
	}

	@Override
	public String toString() {
		return "Attempt[grade=" + grade + " score=" + score + " attempted="
				+ (attemptedDate == null ? null : attemptedDate.getTime()) + "]";
	}
}
