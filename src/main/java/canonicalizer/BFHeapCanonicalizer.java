package canonicalizer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import mutators.MutationOp;
import mutators.MutationTarget;

import representations.FieldExtensions;

import utils.Types;

/**
 * Canonicalizes and mutates the heap reachable from an object, walking it breadth first.
 * 
 * Each object is named by its class and the order in which the walk first meets it among
 * objects of that class (Node0, Node1, ...), so two heaps of the same shape give the same
 * canonical string whatever the objects' identities. Values (null, primitives, their
 * wrappers, strings and enum constants) are not walked but written as themselves.
 */
public class BFHeapCanonicalizer {
	private CanonicalizerConfig config;
	private Random random = new Random();

	public BFHeapCanonicalizer(CanonicalizerConfig config) {
		this.config = config;
	}

	/**
	 * One field of an object, or one element of an array.
	 */
	private static class Slot {
		final Object owner;
		final Field field;
		final int index;

		Slot(Object owner, Field field, int index) {
			this.owner = owner;
			this.field = field;
			this.index = index;
		}

		String name() {
			return field != null ? field.getName() : String.valueOf(index);
		}

		String key() {
			Class<?> cls = field != null ? field.getDeclaringClass() : owner.getClass();
			return cls.getSimpleName() + "." + name();
		}

		Class<?> type() {
			return field != null ? field.getType() : owner.getClass().getComponentType();
		}

		Object get() throws IllegalAccessException {
			return field != null ? field.get(owner) : Array.get(owner, index);
		}

		void set(Object value) throws IllegalAccessException {
			if( field != null ) {
				field.set(owner, value);
			} else {
				Array.set(owner, index, value);
			}
		}
	}

	/**
	 * Canonicalizes the heap reachable from root.
	 * 
	 * @param root
	 * @param ext receives the heap's field extensions
	 * @return false if a class has more objects than max.objects, or a field can't be read
	 */
	public boolean canonicalize(Object root, FieldExtensions ext) {
		return walk(root, ext, new ArrayList<Object>(), new IdentityHashMap<Object, String>());
	}

	/**
	 * Changes one field (or array element) reachable from root to another value that its type
	 * accepts, chosen at random. A root that is a value is left as it is: the op's target then
	 * holds the new value.
	 * 
	 * @param root
	 * @param before receives the canonical form of the heap before the change
	 * @param after receives the canonical form of the heap, or of the new value, after it
	 * @return The mutation, unsuccessful when nothing reachable can take another value.
	 * @throws IllegalAccessException
	 */
	public MutationOp mutate(Object root, FieldExtensions before, FieldExtensions after) throws IllegalAccessException {
		List<Object> objects = new ArrayList<Object>();
		Map<Object, String> names = new IdentityHashMap<Object, String>();
		if( !walk(root, before, objects, names) ) {
			return new MutationOp(false, null, "Cannot canonicalize: " + root);
		}
		if( root != null && Types.isPrimitive(root.getClass()) ) {
			List<Object> values = otherValues(root.getClass(), root, objects);
			if( values.isEmpty() ) {
				return new MutationOp(false, null, "No other value for: " + valueString(root));
			}
			Object value = values.get(random.nextInt(values.size()));
			canonicalize(value, after);
			return new MutationOp(true, new MutationTarget(value), valueString(root) + " -> " + valueString(value));
		}
		
		List<Slot> slots = new ArrayList<Slot>();
		List<List<Object>> choices = new ArrayList<List<Object>>();
		for( Object o : objects ) {
			for( Slot slot : slots(o) ) {
				List<Object> values = otherValues(slot.type(), slot.get(), objects);
				if( !values.isEmpty() ) {
					slots.add(slot);
					choices.add(values);
				}
			}
		}
		if( slots.isEmpty() ) {
			return new MutationOp(false, null, "Nothing reachable can take another value: " + before);
		}
		int i = random.nextInt(slots.size());
		Slot slot = slots.get(i);
		Object old = slot.get();
		Object value = choices.get(i).get(random.nextInt(choices.get(i).size()));
		slot.set(value);
		canonicalize(root, after);
		return new MutationOp(true, new MutationTarget(slot.owner), names.get(slot.owner) + "." + slot.name() + ": "
				+ show(old, names) + " -> " + show(value, names));
	}

	/**
	 * Walks the heap breadth first, naming the objects and adding each field's pairs to ext.
	 * 
	 * @param root
	 * @param ext
	 * @param objects receives the objects reached, in walk order
	 * @param names receives the objects' names
	 * @return false if a class has more objects than max.objects, or a field can't be read
	 */
	private boolean walk(Object root, FieldExtensions ext, List<Object> objects, Map<Object, String> names) {
		if( isValue(root) ) {
			ext.setValue(valueString(root));
			return true;
		}
		Map<Class<?>, Integer> counts = new HashMap<Class<?>, Integer>();
		if( name(root, objects, names, counts) == null ) {
			return false;
		}
		try {
			// objects grows as the walk meets new objects, which makes it the walk's queue
			for( int i=0; i<objects.size(); i++ ) {
				Object o = objects.get(i);
				for( Slot slot : slots(o) ) {
					Object value = slot.get();
					String valueName = isValue(value) ? valueString(value) : name(value, objects, names, counts);
					if( valueName == null ) {
						return false;
					}
					ext.add(slot.key(), names.get(o), valueName);
				}
			}
		} catch( RuntimeException | IllegalAccessException e ) {
			// Java keeps the private fields of JDK classes closed unless --add-opens opens them
			return false;
		}
		return true;
	}

	/**
	 * Names an object the first time the walk meets it, and queues it.
	 * 
	 * @return The object's name, or null if its class has more objects than max.objects.
	 */
	private String name(Object o, List<Object> objects, Map<Object, String> names, Map<Class<?>, Integer> counts) {
		String name = names.get(o);
		if( name == null ) {
			int count = counts.merge(o.getClass(), 1, Integer::sum);
			if( count > config.maxObjects ) {
				return null;
			}
			name = o.getClass().getSimpleName() + (count - 1);
			names.put(o, name);
			objects.add(o);
		}
		return name;
	}

	/**
	 * Lists an array's elements, or an object's fields by name, inherited ones too and static
	 * ones left out.
	 */
	private static List<Slot> slots(Object o) {
		List<Slot> slots = new ArrayList<Slot>();
		if( o.getClass().isArray() ) {
			for( int i=0; i<Array.getLength(o); i++ ) {
				slots.add(new Slot(o, null, i));
			}
			return slots;
		}
		for( Class<?> cls = o.getClass(); cls != null; cls = cls.getSuperclass() ) {
			for( Field field : cls.getDeclaredFields() ) {
				if( !Modifier.isStatic(field.getModifiers()) ) {
					field.setAccessible(true);
					slots.add(new Slot(o, field, 0));
				}
			}
		}
		slots.sort(Comparator.comparing(Slot::name).thenComparing(Slot::key));
		return slots;
	}

	/**
	 * Lists the values other than current that a slot of the given type accepts: the other
	 * boolean; a number or char from the config's range; else null and the enum's constants or
	 * the reached objects that fit the type.
	 */
	private List<Object> otherValues(Class<?> type, Object current, List<Object> objects) {
		List<Object> values = new ArrayList<Object>();
		if( type == boolean.class || type == Boolean.class ) {
			values.add(true);
			values.add(false);
		} else if( Types.isPrimitive(type) && type != String.class ) {
			for( int i = config.minInt; i <= config.maxInt; i++ ) {
				values.add(number(i, type));
			}
		} else {
			values.add(null);
			if( type.isEnum() ) {
				values.addAll(Arrays.asList(type.getEnumConstants()));
			}
			for( Object o : objects ) {
				if( type.isInstance(o) ) {
					values.add(o);
				}
			}
		}
		values.removeIf(v -> Objects.equals(v, current));
		return values;
	}

	/**
	 * Converts a number of the config's range to a numeric or char type.
	 */
	private static Object number(int i, Class<?> type) {
		if( type == long.class || type == Long.class ) {
			return (long) i;
		} else if( type == short.class || type == Short.class ) {
			return (short) i;
		} else if( type == byte.class || type == Byte.class ) {
			return (byte) i;
		} else if( type == float.class || type == Float.class ) {
			return (float) i;
		} else if( type == double.class || type == Double.class ) {
			return (double) i;
		} else if( type == char.class || type == Character.class ) {
			return (char) i;
		}
		return i;
	}

	private static boolean isValue(Object o) {
		return o == null || Types.isPrimitive(o.getClass()) || o instanceof Enum;
	}

	/**
	 * Writes a value as itself; strings in quotes, to tell them from null and from objects' names.
	 */
	private static String valueString(Object value) {
		if( value instanceof String ) {
			return "\"" + value + "\"";
		}
		return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
	}

	private static String show(Object value, Map<Object, String> names) {
		return isValue(value) ? valueString(value) : names.get(value);
	}
}
