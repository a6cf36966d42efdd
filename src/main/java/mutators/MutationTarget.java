package mutators;

/**
 * The object that a mutation changed or, when the mutated object is a value, the new value.
 */
public class MutationTarget {
	private Object object;

	public MutationTarget(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}
