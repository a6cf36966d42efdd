package representations;

import java.util.Map;
import java.util.TreeMap;

/**
 * The canonical form of one heap: for each field, its extension, the set of (object, value)
 * pairs, or the value alone when the heap is a single value.
 */
public class FieldExtensions {
	/**
	 * Sorted by field, so that the string does not depend on the order in which fields are met.
	 */
	private Map<String, StringBuilder> extensions = new TreeMap<String, StringBuilder>();
	private String value;

	/**
	 * Adds the pair (object, value) to the extension of a field.
	 * 
	 * @param field
	 * @param object
	 * @param value
	 */
	public void add(String field, String object, String value) {
		extensions.computeIfAbsent(field, f -> new StringBuilder(f + ":"))
				.append(" (").append(object).append(",").append(value).append(")");
	}

	/**
	 * Sets the value that the heap consists of.
	 * 
	 * @param value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		if( value != null ) {
			return value;
		}
		return String.join("; ", extensions.values());
	}
}
