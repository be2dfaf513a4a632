// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data.gradebook.impl;

import java.util.ArrayList;
import java.util.List;

/** What a score holds: its numeric score and its attempts. */
public class Outcome {
	private float score;
	private final List<Attempt> attempts = new ArrayList<Attempt>();

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	/** The outcome's own list of attempts (not a copy). */
	public List<Attempt> getAttemptList() {
		return attempts;
	}

	@Override
	public String toString() {
		return "Outcome[score=" + score + " attempts=" + attempts + "]";
	}
}
