package mutator;

import java.util.List;

/**
 * A set of canonical-string tuples, used to tell tuples already seen from new ones.
 */
public interface ICanonicalStore {
	/**
	 * Adds a list of canonical strings.
	 * 
	 * @param canStrs
	 * @return true if the list was not already included
	 */
	public boolean add(List<String> canStrs);
	
	/**
	 * Checks whether a list of canonical strings exists.
	 * 
	 * @param canStrs
	 * @return true if the list is in the store
	 */
	public boolean contains(List<String> canStrs);

	/**
	 * 
	 * @return The size of the store.
	 */
	public int size();
}
