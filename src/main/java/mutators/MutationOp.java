package mutators;

/**
 * One change of one field, or why no change could be made.
 */
public class MutationOp {
	private boolean successful;
	private MutationTarget target;
	private String description;

	/**
	 * @param successful
	 * @param target the changed object or new value; null when unsuccessful
	 * @param description the change in canonical names, or why there is none
	 */
	public MutationOp(boolean successful, MutationTarget target, String description) {
		this.successful = successful;
		this.target = target;
		this.description = description;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public MutationTarget getMutationTarget() {
		return target;
	}

	@Override
	public String toString() {
		return description;
	}
}
