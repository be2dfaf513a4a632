// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist;

/** An object id, written as _N_1. Two ids are equal when their numbers are. */
public class Id {
	private final DataType dataType;
	private final long key;

	public Id(DataType dataType, long key) {
		this.dataType = dataType;
		this.key = key;
	}

	public boolean isSet() {
		return key > 0;
	}

	public String toExternalString() {
		return "_" + key + "_1";
	}

	public String getExternalString() {
		return toExternalString();
	}

	@Override
	public String toString() {
		return toExternalString();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Id && ((Id) other).key == key;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(key);
	}
}
