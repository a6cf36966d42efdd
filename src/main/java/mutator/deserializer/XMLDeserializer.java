/*
 * Reads each object from an XStream object stream in outputs/out0.xml and prints it. It then
 * canonicalizes the object with a breadth-first heap canonicalizer and prints the resulting field
 * extensions. The loop ends only when the stream throws EOFException, and I/O or class-loading
 * errors print a stack trace.
 */
package mutator.deserializer;

import canonicalizer.BFHeapCanonicalizer;
import canonicalizer.CanonicalizerConfig;

import com.thoughtworks.xstream.XStream;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import representations.FieldExtensions;

public class XMLDeserializer {
	public static void main(String[] args) {
		new XMLDeserializer().deserializeAndPrint();
	}

	public void deserializeAndPrint() {
		try {
			XStream xstream = new XStream();
			ObjectInputStream ois = xstream.createObjectInputStream(new FileInputStream("outputs/out0.xml"));

			try( ois ) {
				while (true) {
					Object o = ois.readObject();
					System.out.println(o.toString());

					// The config is read again for each object, and each object gets a fresh
					// canonicalizer and extensions, so no results carry over between objects.
					CanonicalizerConfig config = CanonicalizerConfig.fromFile("properties/Schedule.sc3.canonicalizer.properties");
					BFHeapCanonicalizer canonicalizer = new BFHeapCanonicalizer(config);
					FieldExtensions extensions = new FieldExtensions();
					canonicalizer.canonicalize(o, extensions);

					System.out.println(extensions.toString());
				}
			} catch (EOFException exc) {
				// done with file, continue
			}
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
