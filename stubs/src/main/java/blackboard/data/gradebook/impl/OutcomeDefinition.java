// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data.gradebook.impl;

import blackboard.persist.Id;

/** A column's grading settings: its scale and whether it is scored. */
public class OutcomeDefinition {
	private Id id;
	private OutcomeDefinitionScale scale;
	private boolean scorable;

	public OutcomeDefinition(OutcomeDefinitionScale scale) {
		this.scale = scale;
	}

	/** Null until the definition is first persisted. */
	public Id getId() {
		return id;
	}

	public void setId(Id id) {
		this.id = id;
	}

	public OutcomeDefinitionScale getScale() {
		return scale;
	}

	public void setScale(OutcomeDefinitionScale scale) {
		this.scale = scale;
	}

	public boolean isScorable() {
		return scorable;
	}

	public void setScorable(boolean scorable) {
		this.scorable = scorable;
	}

	@Override
	public String toString() {
		return "OutcomeDefinition[" + id + " scale=" + (scale == null ? null : scale.getTitle()) + " scorable="
				+ scorable + "]";
	}
}
