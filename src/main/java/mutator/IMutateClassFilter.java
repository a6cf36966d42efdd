package mutator;

/**
 * Determines if a class should be mutated.
 */
public interface IMutateClassFilter {
	/**
	 * Returns true if the object should be mutated.
	 * 
	 * @param o
	 * @return true if the object should be mutated
	 */
	public boolean mutateObject(Object o);
}
