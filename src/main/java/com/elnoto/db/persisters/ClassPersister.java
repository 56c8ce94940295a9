/*
 * ORMLite persister for a Class column. Writing stores the class's fully qualified name. Reading
 * loads that name back through this class's loader without initializing the class. ORMLite reaches
 * the one shared instance through getSingleton.
 */
package com.elnoto.db.persisters;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;

/**
 * Stores a Class as its name, so queries may compare it with a Class.
 */
public class ClassPersister extends StringType {

	private static final ClassPersister singleton = new ClassPersister();

	private ClassPersister() {
		// Registers Class as the Java type this persister handles, kept in a string column.
		super(SqlType.STRING, new Class<?>[] { Class.class });
	}

	public static ClassPersister getSingleton() {
		return singleton;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// Values that are not a Class, such as a class name already given as a string query
		// argument, pass through unchanged.
		return (javaObject instanceof Class) ? ((Class<?>) javaObject).getName() : javaObject;
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		if (sqlArg == null) {
			return null;
		}
		try {
			// The false flag loads the class without running its static initializers.
			return Class.forName(sqlArg.toString(), false, ClassPersister.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// A stored name that no longer resolves to a class, for example after a rename,
			// surfaces here as an SQLException.
			throw new SQLException("Stored class not found: " + sqlArg, e);
		}
	}
}
