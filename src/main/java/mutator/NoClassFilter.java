package mutator;

/**
 * Use to mutate all objects.
 */
public class NoClassFilter implements IMutateClassFilter {

	@Override
	public boolean mutateObject(Object o) {
		// Accepts every object; used for results, whose type need not match classToMutate.
		return true;
	}

}
