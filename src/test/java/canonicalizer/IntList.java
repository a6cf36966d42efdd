package canonicalizer;

/**
 * A linked list of ints: the heap that the tests canonicalize, mutate and write as tuples.
 */
public class IntList {
	public static class Node {
		public int value;
		public Node next;

		public Node(int value, Node next) {
			this.value = value;
			this.next = next;
		}
	}

	public Node head;

	public IntList(int... values) {
		for( int i = values.length - 1; i >= 0; i-- ) {
			head = new Node(values[i], head);
		}
	}
}
