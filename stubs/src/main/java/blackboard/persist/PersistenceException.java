// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist;

public class PersistenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}
}
