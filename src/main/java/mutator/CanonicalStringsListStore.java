/*
 * Records lists of canonical strings in one insertion-ordered set, so each equal list is kept only
 * once.
 */
package mutator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores lists of canonical strings.
 */
public class CanonicalStringsListStore implements ICanonicalStore {
	private Set<List<String>> lists;
	
	{
		lists = new LinkedHashSet<List<String>>();
	}

	@Override
	public boolean add(List<String> canStrs) {
		// List equality compares elements in order, so adding an equal list again returns false.
		return lists.add(canStrs);
	}

	@Override
	public boolean contains(List<String> canStrs) {
		return lists.contains(canStrs);
	}

	@Override
	public int size() {
		return lists.size();
	}
}
