/*
 * Wraps a string-to-string hash map of attributes, where putting an existing key replaces its old
 * value.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.util.HashMap;

class AttributeMap {

	protected HashMap<String, String> attributes;

	public AttributeMap() {
		attributes = new HashMap<>();
	}

	public int size() {
		return attributes.size();
	}

	public void put(String key, String value) {
		attributes.put(key, value);
	}
}
