package com.elnoto.v2.libraries.jsonobjects;

import com.elnoto.v2.libraries.ValueDescState;
import com.google.gson.Gson;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Base of every element of the agent's JSON tree. A component has an identifier, a name, a type
 * name for the collector (the class's simple name unless overridden), identifications by version,
 * references to other components' identifiers, states and child components.
 * <p>
 * Two components are equal when they are of the same class and have the same non-null identifier;
 * a component without an identifier is equal only to itself.
 */
public class Component {

	/** Fields kept by {@link #getDeepCopyWithOnlyIdentifier(Component, String[])} in every copy. */
	private static final Set<String> IDENTITY_FIELDS = new HashSet<>(Arrays.asList("identifier", "identifications", "classType"));

	private static final Gson COPY_GSON = new Gson();

	private String identifier;
	private String name;
	private String classType = getClass().getSimpleName();
	/** Identification strings keyed by identification version. */
	private Map<Integer, String> identifications;
	private Set<String> refIdentifiers;
	private List<ValueDescState> states;
	private List<Component> components;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassType() {
		return classType;
	}

	/**
	 * Replaces the type name the collector sees, e.g. "VmsServiceItem" for a service of a VMS.
	 */
	public void setClassTypeOverride(String classType) {
		this.classType = classType;
	}

	/**
	 * Records how this component is identified under the given identification version. A later
	 * call with the same version replaces the earlier value.
	 */
	public void setIdentification(String identification, int version) {
		if (identifications == null) {
			identifications = new TreeMap<>();
		}
		identifications.put(version, identification);
	}

	public Map<Integer, String> getIdentifications() {
		return identifications;
	}

	/**
	 * Adds a reference to another component by its identifier. A null component or one without
	 * an identifier adds nothing.
	 */
	public void addRefIdentifier(Component ref) {
		if (ref == null || ref.getIdentifier() == null) {
			return;
		}
		if (refIdentifiers == null) {
			refIdentifiers = new LinkedHashSet<>();
		}
		refIdentifiers.add(ref.getIdentifier());
	}

	public Set<String> getRefIdentifiers() {
		return refIdentifiers;
	}

	public void addState(ValueDescState state) {
		if (state == null) {
			return;
		}
		if (states == null) {
			states = new ArrayList<>();
		}
		states.add(state);
	}

	public List<ValueDescState> getStates() {
		return states;
	}

	public void addComponent(Component component) {
		if (component == null) {
			return;
		}
		if (components == null) {
			components = new ArrayList<>();
		}
		components.add(component);
	}

	/**
	 * Adds each component of the collection; a null collection adds nothing.
	 */
	public void addComponents(Collection<? extends Component> toAdd) {
		if (toAdd == null) {
			return;
		}
		for (Component component : toAdd) {
			addComponent(component);
		}
	}

	/**
	 * The child components, never null.
	 */
	public Collection<Component> getComponents() {
		if (components == null) {
			components = new ArrayList<>();
		}
		return components;
	}

	/**
	 * The child components of exactly the given class.
	 */
	public <T> Set<T> getComponentsSubtype(Class<T> type) {
		return getComponentsSubtype(type, false);
	}

	/**
	 * The child components of the given class, in the order they were added. With
	 * includeSubclasses, components of subclasses count too (e.g. Camera for IPDevice).
	 */
	public <T> Set<T> getComponentsSubtype(Class<T> type, boolean includeSubclasses) {
		Set<T> result = new LinkedHashSet<>();
		if (components != null) {
			for (Component component : components) {
				if (matches(component, type, includeSubclasses)) {
					result.add(type.cast(component));
				}
			}
		}
		return result;
	}

	/**
	 * The first child component of the given class or a subclass, or null.
	 */
	public <T> T getComponentSubtype(Class<T> type) {
		Iterator<T> it = getComponentsSubtype(type, true).iterator();
		return it.hasNext() ? it.next() : null;
	}

	/**
	 * Removes the child components of the given class or a subclass.
	 */
	public void removeComponentsbySubtype(Class<?> type) {
		if (components != null) {
			components.removeIf(c -> matches(c, type, true));
		}
	}

	private static boolean matches(Component component, Class<?> type, boolean includeSubclasses) {
		return includeSubclasses ? type.isInstance(component) : (component != null && component.getClass() == type);
	}

	/**
	 * A new component of the same class that holds deep copies of only the identity fields
	 * (identifier, identifications, type name) and of the fields named in fieldsToKeep, e.g.
	 * {"ipAddr", "online", "components"}. Every other field of the copy is left unset. Names that
	 * match no field are ignored.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T getDeepCopyWithOnlyIdentifier(T original, String[] fieldsToKeep) {
		if (original == null) {
			return null;
		}
		Set<String> keep = new HashSet<>(IDENTITY_FIELDS);
		if (fieldsToKeep != null) {
			keep.addAll(Arrays.asList(fieldsToKeep));
		}
		return (T) copyFields(original, keep);
	}

	/**
	 * Copies the named fields (all fields when keep is null) of a component into a new instance of
	 * its class.
	 */
	private static Object copyFields(Object original, Set<String> keep) {
		Object copy = COPY_GSON.fromJson("{}", original.getClass());
		for (Class<?> cls = original.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
					continue;
				}
				if (keep != null && !keep.contains(field.getName())) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(copy, deepCopy(field.get(original)));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("Cannot copy field " + field, e);
				}
			}
		}
		return copy;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object deepCopy(Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Enum || value instanceof InetAddress
				|| value instanceof Class) {
			return value;
		}
		if (value instanceof Component) {
			return copyFields(value, null);
		}
		if (value instanceof Collection) {
			Collection copy = (Collection) newContainer(value, value instanceof Set ? new LinkedHashSet<>() : new ArrayList<>());
			for (Object element : (Collection) value) {
				copy.add(deepCopy(element));
			}
			return copy;
		}
		if (value instanceof Map) {
			Map copy = (Map) newContainer(value, new LinkedHashMap<>());
			for (Map.Entry entry : ((Map<?, ?>) value).entrySet()) {
				copy.put(deepCopy(entry.getKey()), deepCopy(entry.getValue()));
			}
			return copy;
		}
		if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			Object copy = Array.newInstance(value.getClass().getComponentType(), length);
			for (int i = 0; i < length; i++) {
				Array.set(copy, i, deepCopy(Array.get(value, i)));
			}
			return copy;
		}
		return COPY_GSON.fromJson(COPY_GSON.toJson(value), value.getClass());
	}

	/**
	 * An empty container of the same class when it has a public no-argument constructor, else the
	 * given fallback.
	 */
	private static Object newContainer(Object original, Object fallback) {
		try {
			return original.getClass().getConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			return fallback;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass() || identifier == null) {
			return false;
		}
		return identifier.equals(((Component) obj).identifier);
	}

	@Override
	public int hashCode() {
		return identifier == null ? System.identityHashCode(this) : identifier.hashCode();
	}
}
