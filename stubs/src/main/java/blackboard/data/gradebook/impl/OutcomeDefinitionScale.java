// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data.gradebook.impl;

import blackboard.persist.Id;

/** How a column's scores are shown, such as as points or as a percentage. */
public class OutcomeDefinitionScale {
	private Id id;
	private final String title;
	private final String type;
	private boolean percentageScale;
	private boolean numericScale;

	public OutcomeDefinitionScale(String title, String type) {
		this.title = title;
		this.type = type;
	}

	/** Null until the scale is first persisted. */
	public Id getId() {
		return id;
	}

	public void setId(Id id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public boolean isPercentageScale() {
		return percentageScale;
	}

	public void setPercentageScale(boolean percentageScale) {
		this.percentageScale = percentageScale;
	}

	public boolean isNumericScale() {
		return numericScale;
	}

	public void setNumericScale(boolean numericScale) {
		this.numericScale = numericScale;
	}

	@Override
	public String toString() {
		return "OutcomeDefinitionScale[" + id + " title=" + title + " type=" + type + " percentage="
				+ percentageScale + " numeric=" + numericScale + "]";
	}
}
