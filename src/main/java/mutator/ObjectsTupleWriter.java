package mutator;

import com.thoughtworks.xstream.XStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes tuples of objects to n object streams, folder/prefix0suffix ... folder/prefix{n-1}suffix:
 * object i of each tuple goes to file i.
 */
public class ObjectsTupleWriter {
	private List<String> files = new ArrayList<String>();
	private List<ObjectOutputStream> streams = new ArrayList<ObjectOutputStream>();

	public ObjectsTupleWriter(XStream xstream, String folder, String prefix, String suffix, int n) {
		for( int i=0; i<n; i++ ) {
			String file = folder + "/" + prefix + i + suffix;
			files.add(file);
			try {
				streams.add(xstream.createObjectOutputStream(new FileOutputStream(file)));
			} catch( IOException e ) {
				throw new RuntimeException("Cannot write objects file: " + file, e);
			}
		}
	}

	/**
	 * Writes object i of the tuple to file i.
	 * 
	 * @param tuple
	 */
	public void writeTuple(List<Object> tuple) {
		for( int i=0; i<streams.size(); i++ ) {
			try {
				streams.get(i).writeObject(tuple.get(i));
			} catch( IOException e ) {
				throw new RuntimeException("Cannot write objects file: " + files.get(i), e);
			}
		}
	}

	/**
	 * Closes the streams, so that each file is a complete object stream.
	 */
	public void closeStreams() {
		for( int i=0; i<streams.size(); i++ ) {
			try {
				streams.get(i).close();
			} catch( IOException e ) {
				throw new RuntimeException("Cannot close objects file: " + files.get(i), e);
			}
		}
	}
}
