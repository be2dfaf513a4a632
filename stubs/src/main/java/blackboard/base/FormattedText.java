// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.base;

public class FormattedText {
	public enum Type { SMART_TEXT }

	private final String text;
	private final Type type;

	public FormattedText(String text, Type type) {
		this.text = text;
		this.type = type;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return type + ":" + text;
	}
}
