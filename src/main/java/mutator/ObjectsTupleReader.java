package mutator;

import com.thoughtworks.xstream.XStream;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads tuples of objects from n object streams, folder/prefix0suffix ... folder/prefix{n-1}suffix:
 * object j of file i is object i of tuple j.
 */
public class ObjectsTupleReader {
	private List<String> files = new ArrayList<String>();
	private List<ObjectInputStream> streams = new ArrayList<ObjectInputStream>();

	public ObjectsTupleReader(XStream xstream, String folder, String prefix, String suffix, int n) {
		for( int i=0; i<n; i++ ) {
			String file = folder + "/" + prefix + i + suffix;
			files.add(file);
			try {
				streams.add(xstream.createObjectInputStream(new FileInputStream(file)));
			} catch( Exception e ) {
				throw new RuntimeException("Cannot read objects file: " + file, e);
			}
		}
	}

	/**
	 * Reads the next object of every file.
	 * 
	 * @return The objects in file order, or null at the end of the files.
	 */
	public List<Object> readTuple() {
		List<Object> tuple = new ArrayList<Object>();
		for( int i=0; i<streams.size(); i++ ) {
			try {
				tuple.add(streams.get(i).readObject());
			} catch( EOFException e ) {
				return null;
			} catch( Exception e ) {
				throw new RuntimeException("Cannot read objects file: " + files.get(i), e);
			}
		}
		return tuple;
	}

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
