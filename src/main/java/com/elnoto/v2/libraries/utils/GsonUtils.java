/*
 * Builds the shared Gson instances and the factory that lets Component trees keep their subclasses
 * through a write and a read. builder() is the one place settings are combined, and BASIC and
 * VNNFORMAT get identical settings. On write the factory delegates to the adapter of the object's
 * run-time class. On read it parses the JSON into a tree, resolves classType through the alias
 * table and the package list, caches the result and delegates to the chosen class's adapter.
 */
package com.elnoto.v2.libraries.utils;

import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Gson instances of the agent. All of them write a Component by its run-time class, and
 * read it back by its "classType" (the class's simple name, or the override the collector is
 * to see), so a tree of components, devices and management systems comes back with its
 * subclasses. Maps keyed by objects such as InetAddress are written with their keys as text.
 */
public class GsonUtils {

	/** Name of the type field every Component writes (Component.classType). */
	private static final String TYPE_FIELD = "classType";

	/** Packages searched, in order, for the class a "classType" names. */
	private static final String[] COMPONENT_PACKAGES = {
			"com.elnoto.v2.libraries.jsonobjects.ipdevice",
			"com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras",
			"com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.streams",
			"com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol",
			"com.elnoto.v2.libraries.jsonobjects.ipdevice.iot",
			"com.elnoto.v2.libraries.discovery.camera",
			"com.elnoto.v2.libraries.jsonobjects.devicemanagment",
			"com.elnoto.v2.libraries.jsonobjects.component",
			"com.elnoto.v2.libraries.jsonobjects.component.system",
			"com.elnoto.v2.libraries.jsonobjects.component.system.memory",
			"com.elnoto.v2.libraries.jsonobjects.component.network",
			"com.elnoto.v2.libraries.jsonobjects.component.storage",
			"com.elnoto.v2.libraries.jsonobjects.windows",
			"com.elnoto.v2.libraries.jsonobjects.snmp",
			"com.elnoto.v2.libraries.jsonobjects.storstac",
			"com.elnoto.v2.libraries.jsonobjects" };

	/** Type names set with setClassTypeOverride that are no class name, and the class they stand for. */
	private static final Map<String, Class<?>> TYPE_ALIASES = new HashMap<>();
	static {
		// Both names resolve to WindowsServiceItem and are checked before the package search, so
		// an alias wins over any class with the same simple name.
		TYPE_ALIASES.put("VmsServiceItem", WindowsServiceItem.class);
		TYPE_ALIASES.put("AcmsServiceItem", WindowsServiceItem.class);
	}

	/**
	 * Each instance is built once and shared; each gets its own factory from builder(), so each
	 * keeps its own name cache.
	 */
	private static final Gson BASIC = builder().create();
	private static final Gson PRETTY = builder().setPrettyPrinting().create();
	private static final Gson VNNFORMAT = builder().create();

	private GsonUtils() {
	}

	/** Compact Gson for storing and logging objects. */
	public static Gson getBasicGson() {
		return BASIC;
	}

	/** Indented Gson for logging. */
	public static Gson getPrettyBasicGson() {
		return PRETTY;
	}

	/** Gson of the format sent to the collector (and of the agent's cached copies of it). */
	public static Gson getVnnformatGson() {
		return VNNFORMAT;
	}

	private static GsonBuilder builder() {
		return new GsonBuilder()
				.enableComplexMapKeySerialization()
				.registerTypeAdapterFactory(new ComponentTypeAdapterFactory());
	}

	/**
	 * Writes each Component with the adapter of its run-time class, and reads it as the class its
	 * "classType" names (or stands for, see TYPE_ALIASES) when that class is the declared type or
	 * a subclass of it; otherwise as the declared type. The name itself is kept, because classType
	 * is a field of Component.
	 */
	static class ComponentTypeAdapterFactory implements TypeAdapterFactory {
		/** Marks a name that is no Component class in the cache. */
		private static final Class<?> NOT_FOUND = Void.class;
		private final Map<String, Class<?>> classesByName = new ConcurrentHashMap<>();

		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			// Returning null means this factory doesn't handle the type, so every other type uses
			// Gson's other adapters.
			if (!Component.class.isAssignableFrom(type.getRawType())) {
				return null;
			}
			Class<? super T> declared = type.getRawType();
			TypeAdapterFactory self = this;
			return new TypeAdapter<T>() {
				@Override
				@SuppressWarnings("unchecked")
				public void write(JsonWriter out, T value) throws IOException {
					if (value == null) {
						out.nullValue();
						return;
					}
					// getDelegateAdapter skips this factory, so Gson returns its next adapter for
					// the class instead of this one, which would recurse without end. Using the
					// run-time class also writes subclass fields.
					TypeAdapter<T> delegate = (TypeAdapter<T>) gson.getDelegateAdapter(self, TypeToken.get(value.getClass()));
					delegate.write(out, value);
				}

				@Override
				@SuppressWarnings("unchecked")
				public T read(JsonReader in) throws IOException {
					// The whole value is read into a tree first because classType may come after
					// other fields, and the class must be known before any field is bound.
					JsonElement tree = gson.getAdapter(JsonElement.class).read(in);
					if (tree == null || tree.isJsonNull()) {
						return null;
					}
					Class<?> target = declared;
					if (tree.isJsonObject()) {
						JsonElement typeName = ((JsonObject) tree).get(TYPE_FIELD);
						if (typeName != null && typeName.isJsonPrimitive()) {
							Class<?> named = findClass(typeName.getAsString());
							// Only a class assignable to the declared type is used:
							// "WindowsServiceItem" in a field declared as Stream is read as a
							// plain Stream, and "ManagementStream" there becomes a
							// ManagementStream.
							if (named != null && declared.isAssignableFrom(named)) {
								target = named;
							}
						}
					}
					TypeAdapter<?> delegate = gson.getDelegateAdapter(self, TypeToken.get(target));
					return (T) delegate.fromJsonTree(tree);
				}
			}.nullSafe();
		}

		/** The concrete Component class with the simple name, or null. */
		private Class<?> findClass(String simpleName) {
			// A ConcurrentHashMap can't hold null, so a miss is stored as NOT_FOUND; otherwise
			// every unknown name would repeat the full package search.
			Class<?> found = classesByName.computeIfAbsent(simpleName, ComponentTypeAdapterFactory::searchClass);
			return found == NOT_FOUND ? null : found;
		}

		private static Class<?> searchClass(String simpleName) {
			if (TYPE_ALIASES.containsKey(simpleName)) {
				return TYPE_ALIASES.get(simpleName);
			}
			for (String pkg : COMPONENT_PACKAGES) {
				try {
					// With initialize set to false a candidate is loaded without running its
					// static initializers. The first package that yields a match wins, so a simple
					// name found in two packages resolves to the earlier one.
					Class<?> cls = Class.forName(pkg + "." + simpleName, false, GsonUtils.class.getClassLoader());
					// An abstract class or a class that isn't a Component doesn't end the search;
					// later packages are still tried.
					if (Component.class.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers())) {
						return cls;
					}
				} catch (ClassNotFoundException | LinkageError e) {
					// not in this package
				}
			}
			return NOT_FOUND;
		}
	}
}
