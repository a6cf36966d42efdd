/*
 * Writes tuples of objects as XStream object streams into inputs/ or outputs/, runs the tool's
 * main methods on argument arrays, and reads back outputs/mut*.xml, outputs/out*.xml and
 * outputs/mutations0.txt. The results are compared through canonical forms built from the shared
 * properties file. Every path is relative to the working folder, and the @Before step creates the
 * four folders that the streams and the copied config need.
 */
package mutator;

import static org.junit.Assert.*;

import canonicalizer.BFHeapCanonicalizer;
import canonicalizer.BFHeapCanonicalizerTest;
import canonicalizer.CanonicalizerConfig;
import canonicalizer.IntList;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import mutator.deserializer.XMLDeserializer;
import mutator.log.MOLogger;

import org.junit.Before;
import org.junit.Test;

import representations.FieldExtensions;

/**
 * Runs the tool through its main methods, in the tests' working folder under target/.
 */
public class MutateInOutObjectsTest {
	private static final String CONFIG = BFHeapCanonicalizerTest.CONFIG;
	private XStream xstream = new XStream();

	@Before
	public void makeFolders() {
		for( String folder : new String[] { "inputs", "outputs", "tmp", "properties" } ) {
			new File(folder).mkdirs();
		}
	}

	private void write(String folder, String prefix, List<?>... tuples) {
		// The first tuple's size sets how many files are opened, so every tuple must have that
		// many elements. Closing the streams ends each file as a complete object stream.
		ObjectsTupleWriter writer = new ObjectsTupleWriter(xstream, folder, prefix, ".xml", tuples[0].size());
		for( List<?> tuple : tuples ) {
			writer.writeTuple(new ArrayList<Object>(tuple));
		}
		writer.closeStreams();
	}

	/**
	 * Reads the objects of outputs/{prefix}{index}.xml.
	 */
	private List<Object> read(String prefix, int index) {
		// The reader opens files 0 to index, so every lower file must exist as well. It stops at
		// the first end of file in any of them.
		ObjectsTupleReader reader = new ObjectsTupleReader(xstream, "outputs", prefix, ".xml", index + 1);
		List<Object> objs = new ArrayList<Object>();
		// Each tuple contributes only its element at index, which is the next object of file
		// index.
		for( List<Object> tuple = reader.readTuple(); tuple != null; tuple = reader.readTuple() ) {
			objs.add(tuple.get(index));
		}
		reader.closeStreams();
		return objs;
	}

	private List<String> mutations() throws IOException {
		return Files.readAllLines(Paths.get("outputs/mutations0.txt"));
	}

	private String canonical(Object o) throws IOException {
		FieldExtensions ext = new FieldExtensions();
		// The boolean result is ignored, so a heap beyond max.objects yields only the pairs added
		// before the walk stopped.
		new BFHeapCanonicalizer(CanonicalizerConfig.fromFile(CONFIG)).canonicalize(o, ext);
		return ext.toString();
	}

	@Test
	public void mutatesReceivers() throws IOException {
		write("inputs", "in", Arrays.asList(new IntList(1, 2)), Arrays.asList(new IntList(3, 4, 5)));
		// Each out tuple holds one list: the receiver that the tool is expected to mutate into
		// outputs/mut0.xml.
		write("inputs", "out", Arrays.asList(new IntList(2)), Arrays.asList(new IntList(4, 5)));
		MutateInOutObjects.main(new String[] { "canonicalizer.IntList", CONFIG, "1", "1", "3" });
		List<Object> receivers = read("out", 0);
		List<Object> mutated = read("mut", 0);
		assertFalse(mutated.isEmpty());
		// This expects one mutated object per receiver in outputs/out0.xml, and one line in
		// mutations0.txt per mutated object.
		assertEquals(receivers.size(), mutated.size());
		assertEquals(mutated.size(), mutations().size());
		for( int i=0; i<mutated.size(); i++ ) {
			assertTrue(mutated.get(i) instanceof IntList);
			// The mutated receiver is compared with the receiver at the same position: their
			// canonical forms must differ.
			assertNotEquals(canonical(receivers.get(i)), canonical(mutated.get(i)));
		}
	}

	@Test
	public void mutatesResults() throws IOException {
		write("inputs", "in", Arrays.asList(new IntList(1, 2)), Arrays.asList(new IntList(3, 4, 5)));
		// The second element of each out tuple is an Integer. A value root makes mutate's
		// description take the form of digit, arrow, digit, for example "1 -> 3".
		write("inputs", "out", Arrays.asList(new IntList(2), 1), Arrays.asList(new IntList(4, 5), 3));
		MutateInOutObjects.main(new String[] { "canonicalizer.IntList", CONFIG, "1", "2", "2" });
		List<Object> results = read("mut", 1);
		assertFalse(results.isEmpty());
		assertEquals(mutations().size(), results.size());
		// At least one line must come from mutating that Integer result rather than the list.
		assertTrue(mutations().stream().anyMatch(m -> m.matches("\\d -> \\d")));
	}

	@Test
	public void swapsReceivers() throws IOException {
		List<?>[] ins = new List<?>[8];
		List<?>[] outs = new List<?>[8];
		for( int i=0; i<8; i++ ) {
			// Eight inputs whose lists differ, each paired with a one-element output list.
			ins[i] = Arrays.asList(new IntList(i, i));
			outs[i] = Arrays.asList(new IntList(i));
		}
		write("inputs", "in", ins);
		write("inputs", "out", outs);
		MutateInOutObjects.main(new String[] { "canonicalizer.IntList", CONFIG, "1", "1", "0", "swapReceivers" });
		assertFalse(mutations().isEmpty());
		// With the sixth argument "swapReceivers", every line must be the swap message instead of
		// a field change.
		assertTrue(mutations().stream().allMatch(m -> m.equals("Swapped receiver with random object")));
		assertEquals(mutations().size(), read("mut", 0).size());
		// The mut0 and out0 files must each hold one object per mutation line.
		assertEquals(mutations().size(), read("out", 0).size());
	}

	@Test
	public void deserializerPrintsObjectsAndCanonicalForms() throws IOException {
		// The copy places the config under properties/ in the working folder for the deserializer,
		// which is run without arguments.
		Files.copy(Paths.get(CONFIG), Paths.get("properties/Schedule.sc3.canonicalizer.properties"),
				StandardCopyOption.REPLACE_EXISTING);
		write("outputs", "out", Arrays.asList(new IntList(4)), Arrays.asList("s"));
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			XMLDeserializer.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// The test expects two lines per object in outputs/out0.xml and outputs/out1.xml: its
		// toString, then its canonical form.
		String[] lines = printed.toString().split("\n");
		assertEquals(4, lines.length);
		// IntList keeps Object's toString, which is the class name, "@" and a hash.
		assertTrue(lines[0].startsWith("canonicalizer.IntList@"));
		assertEquals("IntList.head: (IntList0,Node0); Node.next: (Node0,null); Node.value: (Node0,4)", lines[1]);
		assertEquals("s", lines[2]);
		// The string prints bare as itself, but its canonical form is quoted, as valueString
		// writes it.
		assertEquals("\"s\"", lines[3]);
	}

	@Test
	public void rejectsWrongArguments() throws Exception {
		// The out files written by the earlier tests do not match the tuple shape these numbers
		// call for.
		String[] wrongShape = { "canonicalizer.IntList", CONFIG, "1", "3", "1" };
		assertTrue(assertThrows(Error.class, () -> MutateInOutObjects.main(wrongShape)).getMessage().startsWith("Wrong number of inputs"));
		String[] noConfig = { "canonicalizer.IntList", "missing.properties", "1", "1", "1" };
		assertTrue(assertThrows(Error.class, () -> MutateInOutObjects.main(noConfig)).getMessage().startsWith("Cannot read mutator config file"));
		String[] badSwap = { "canonicalizer.IntList", CONFIG, "1", "1", "1", "swap" };
		assertTrue(assertThrows(Error.class, () -> MutateInOutObjects.main(badSwap)).getMessage().startsWith("Argument 6"));
		// Runs main with one argument in a child JVM on the same class path, with stderr merged,
		// so that its exit status and message can be checked.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "mutator.MutateInOutObjects", "a").redirectErrorStream(true).start();
		assertEquals(1, p.waitFor());
		assertTrue(new String(p.getInputStream().readAllBytes()).contains("Wrong number of parameters: 1"));
	}

	/**
	 * Debug messages such as "Mutation: ..." reach the console once the level is lowered.
	 */
	@Test
	public void printsFinestMessagesAtFinestLevel() {
		// The old level is restored in finally, so a failing assertion does not leave FINEST on
		// for later tests.
		Level old = MOLogger.getLevel();
		MOLogger.setLevel(Level.FINEST);
		try {
			// This expects the logger named after the MOLogger class to have a handler whose own
			// level passes FINEST records.
			Handler handler = Logger.getLogger(MOLogger.class.getName()).getHandlers()[0];
			assertTrue(handler.isLoggable(new LogRecord(Level.FINEST, "Mutation: ")));
		} finally {
			MOLogger.setLevel(old);
		}
	}
}
