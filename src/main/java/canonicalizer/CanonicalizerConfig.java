package canonicalizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The canonicalizer's settings: the scope of a heap and the range of new numbers.
 */
public class CanonicalizerConfig {
	/**
	 * The most objects of any one class that a canonicalized heap may hold.
	 */
	final int maxObjects;
	/**
	 * The range, both ends included, from which mutations draw new numbers.
	 */
	final int minInt;
	final int maxInt;

	private CanonicalizerConfig(int maxObjects, int minInt, int maxInt) {
		this.maxObjects = maxObjects;
		this.minInt = minInt;
		this.maxInt = maxInt;
	}

	/**
	 * Reads the settings max.objects, min.int and max.int from a properties file.
	 * 
	 * @param path
	 * @return The config.
	 * @throws IOException if the file can't be read, or a setting is missing or not a whole number
	 */
	public static CanonicalizerConfig fromFile(String path) throws IOException {
		Properties props = new Properties();
		try( FileInputStream in = new FileInputStream(path) ) {
			props.load(in);
		}
		return new CanonicalizerConfig(intSetting(props, "max.objects", path),
				intSetting(props, "min.int", path), intSetting(props, "max.int", path));
	}

	private static int intSetting(Properties props, String key, String path) throws IOException {
		try {
			return Integer.parseInt(props.getProperty(key, "").trim());
		} catch( NumberFormatException e ) {
			throw new IOException("Missing or not a whole number: " + key + " in " + path);
		}
	}
}
