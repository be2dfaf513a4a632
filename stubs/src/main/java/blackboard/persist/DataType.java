// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist;

/** Names the kind of object an Id belongs to. */
public class DataType {
	private final String name;

	public DataType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
