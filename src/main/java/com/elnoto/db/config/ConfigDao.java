/*
 * Declares the key/value operations on table raconfig: each key holds text or bytes plus its write
 * time, and is read back by key. Reads report an absent key through the checked
 * ValueNotInDBException instead of null, so every caller must handle it.
 */
package com.elnoto.db.config;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Key/value store of the agent's settings and cached data (table raconfig).
 */
public interface ConfigDao extends Dao<ConfigDto, String> {

	/**
	 * Thrown when a key is not in the database.
	 */
	class ValueNotInDBException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * The key goes into the message, so logs show which lookup missed.
		 */
		public ValueNotInDBException(String key) {
			super("Value not in DB for key: " + key);
		}
	}

	/**
	 * @return the text value stored under the key
	 * @throws ValueNotInDBException when the key is not stored
	 */
	String getValueByKey(String key) throws SQLException, ValueNotInDBException;

	/**
	 * @return the byte value stored under the key
	 * @throws ValueNotInDBException when the key is not stored
	 */
	byte[] getValueByKeyAsBytes(String key) throws SQLException, ValueNotInDBException;

	/**
	 * @return the text value stored under the key (left) and when it was written (right)
	 * @throws ValueNotInDBException when the key is not stored
	 */
	Pair<String, Date> getValueAndTimestampByKey(String key) throws SQLException, ValueNotInDBException;

	/** Stores a text value under the key, replacing what was there. */
	void addOrUpdateKeyValue(String key, String value) throws SQLException;

	/** Stores a byte value under the key, replacing what was there. */
	void addOrUpdateKeyValueAsBytes(String key, byte[] value) throws SQLException;

	/** Removes the key; removing an absent key is not an error. */
	void deleteKeyAndValue(String key) throws SQLException;
}
