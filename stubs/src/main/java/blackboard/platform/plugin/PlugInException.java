// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.platform.plugin;

public class PlugInException extends Exception {
	private static final long serialVersionUID = 1L;

	public PlugInException(String message) {
		super(message);
	}
}
