package utils;

import java.util.Set;

/**
 * Tells apart the types whose objects are values rather than heaps.
 */
public class Types {
	private static final Set<Class<?>> WRAPPERS = Set.of(Boolean.class, Byte.class, Character.class,
			Short.class, Integer.class, Long.class, Float.class, Double.class, String.class);

	/**
	 * Returns true for the primitive types, their wrappers and String: values that a mutation
	 * can't change in place.
	 * 
	 * @param c
	 * @return true if objects of the class are values
	 */
	public static boolean isPrimitive(Class<?> c) {
		return c.isPrimitive() || WRAPPERS.contains(c);
	}
}
