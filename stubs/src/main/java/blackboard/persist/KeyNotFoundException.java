// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist;

/** Thrown when a load of one object finds nothing. */
public class KeyNotFoundException extends PersistenceException {
	private static final long serialVersionUID = 1L;

	public KeyNotFoundException(String message) {
		super(message);
	}
}
