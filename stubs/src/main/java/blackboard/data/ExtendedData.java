// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.data;

import java.util.LinkedHashMap;
import java.util.Map;

/** A plain map of named string values kept with a content item. */
public class ExtendedData {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public String getValue(String key) {
		return values.get(key);
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
