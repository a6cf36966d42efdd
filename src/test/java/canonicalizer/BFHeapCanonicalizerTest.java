/*
 * Checks canonical strings exactly, for an acyclic list, a cycle and value roots, then checks that
 * mutate fills before and after to match canonicalize. All tests share one canonicalizer built
 * from the properties file that the tool's tests also use.
 */
package canonicalizer;

import static org.junit.Assert.*;

import java.io.IOException;

import mutators.MutationOp;

import org.junit.Test;

import representations.FieldExtensions;

public class BFHeapCanonicalizerTest {
	public static final String CONFIG = System.getProperty("basedir") + "/properties/Schedule.sc3.canonicalizer.properties";

	private BFHeapCanonicalizer canonicalizer;

	public BFHeapCanonicalizerTest() throws IOException {
		canonicalizer = new BFHeapCanonicalizer(CanonicalizerConfig.fromFile(CONFIG));
	}

	private String canonical(Object root) {
		FieldExtensions ext = new FieldExtensions();
		assertTrue(canonicalizer.canonicalize(root, ext));
		return ext.toString();
	}

	@Test
	public void sameShapeGivesSameStringAndAChangedFieldAnother() {
		IntList built = new IntList();
		IntList.Node last = new IntList.Node(7, null);
		built.head = new IntList.Node(4, last);
		// The walk names IntList0, queues head as Node0, then visits Node0's fields sorted by
		// name: next names Node1 and value gives 4. Node1 then gives null and 7, and the sorted
		// map puts IntList.head first.
		assertEquals("IntList.head: (IntList0,Node0); Node.next: (Node0,Node1) (Node1,null); Node.value: (Node0,4) (Node1,7)",
				canonical(built));
		assertEquals(canonical(new IntList(4, 7)), canonical(built));
		// Only the pair (Node1,7) becomes (Node1,8), so names and shape stay equal but the strings
		// differ.
		last.value = 8;
		assertNotEquals(canonical(new IntList(4, 7)), canonical(built));
	}

	@Test
	public void cycleIsNamedOnceAndScopeIsKept() {
		IntList list = new IntList(4, 7);
		list.head.next.next = list.head;
		// Node1.next meets Node0, which already has a name, so no third node is queued and the
		// walk ends.
		assertEquals("IntList.head: (IntList0,Node0); Node.next: (Node0,Node1) (Node1,Node0); Node.value: (Node0,4) (Node1,7)",
				canonical(list));
		// Four nodes of one class exceed max.objects in this config, so the walk returns false.
		assertFalse(canonicalizer.canonicalize(new IntList(1, 2, 3, 4), new FieldExtensions()));
	}

	@Test
	public void valueRootsAreWrittenAsThemselves() {
		assertEquals("5", canonical(5));
		assertNotEquals(canonical(5), canonical(6));
		// Null is a value, written as String.valueOf(null).
		assertEquals("null", canonical(null));
	}

	@Test
	public void mutationChangesTheHeapAndNamesTheField() throws Exception {
		IntList list = new IntList(4, 7);
		String original = canonical(list);
		FieldExtensions before = new FieldExtensions();
		FieldExtensions after = new FieldExtensions();
		MutationOp op = canonicalizer.mutate(list, before, after);
		assertTrue(op.isSuccessful());
		assertEquals(original, before.toString());
		// mutate changes list in place, so a fresh walk must equal after.
		assertEquals(canonical(list), after.toString());
		assertNotEquals(original, after.toString());
		assertTrue(op.toString(), op.toString().matches("(IntList0\\.head|Node[01]\\.(next|value)): \\w+ -> \\w+"));
	}

	@Test
	public void valueRootGetsAnotherValueOfTheRange() throws Exception {
		FieldExtensions after = new FieldExtensions();
		MutationOp op = canonicalizer.mutate(2, new FieldExtensions(), after);
		Object value = op.getMutationTarget().getObject();
		// This expects the config's min.int to max.int range to lie within 0 to 3. The current
		// value 2 is removed from the choices.
		assertTrue(value instanceof Integer && (Integer) value != 2 && (Integer) value >= 0 && (Integer) value <= 3);
		assertEquals(value.toString(), after.toString());
		assertEquals("2 -> " + value, op.toString());
	}

	@Test
	public void objectWithNoFieldsCannotBeMutated() throws Exception {
		// Object declares no instance fields, so no slot is collected and the op is unsuccessful.
		assertFalse(canonicalizer.mutate(new Object(), new FieldExtensions(), new FieldExtensions()).isSuccessful());
	}
}
