/*
 * Accepts an object only when the fully qualified name of its runtime class equals the configured
 * name.
 */
package mutator;

public class SingleClassFilter implements IMutateClassFilter {
	private String classToMutate;
	
	public SingleClassFilter(String classToMutate) {
		this.classToMutate = classToMutate;
	}

	@Override
	public boolean mutateObject(Object o) {
		Class<?> cls = o.getClass();
		// The match is exact, so subclasses are rejected.
		if( cls != null && cls.getName().equals(classToMutate) ) {
			return true;
		} else {
			return false;
		}
	}

}
