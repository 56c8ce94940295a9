/*
 * Implements ConfigDao on ORMLite's BaseDaoImpl with the key as primary key. Reads go through
 * getDto; writes build a fresh ConfigDto and pass it to createOrUpdate.
 */
package com.elnoto.db.config;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;

@Default
@ApplicationScoped
public class ConfigDaoImpl extends BaseDaoImpl<ConfigDto, String> implements ConfigDao {

	/**
	 * Builds the DAO with no connection source; the injected constructor below is the one that
	 * gives it the database.
	 */
	public ConfigDaoImpl() throws SQLException {
		super(ConfigDto.class);
	}

	@Inject
	public ConfigDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ConfigDto.getDatabaseTableConfig());
	}

	/**
	 * queryForId gives null for an absent key, which becomes ValueNotInDBException for all three
	 * getters.
	 */
	private ConfigDto getDto(String key) throws SQLException, ValueNotInDBException {
		ConfigDto dto = queryForId(key);
		if (dto == null) {
			throw new ValueNotInDBException(key);
		}
		return dto;
	}

	@Override
	public String getValueByKey(String key) throws SQLException, ValueNotInDBException {
		return getDto(key).getValue();
	}

	@Override
	public byte[] getValueByKeyAsBytes(String key) throws SQLException, ValueNotInDBException {
		return getDto(key).getBytes();
	}

	@Override
	public Pair<String, Date> getValueAndTimestampByKey(String key) throws SQLException, ValueNotInDBException {
		ConfigDto dto = getDto(key);
		return Pair.of(dto.getValue(), dto.getTimestamp());
	}

	@Override
	public void addOrUpdateKeyValue(String key, String value) throws SQLException {
		// The new row has bytes null and a fresh timestamp, so a text write drops any byte value
		// under the key. The byte write drops text the same way.
		createOrUpdate(new ConfigDto(key, value));
	}

	@Override
	public void addOrUpdateKeyValueAsBytes(String key, byte[] value) throws SQLException {
		createOrUpdate(new ConfigDto(key, value));
	}

	@Override
	public void deleteKeyAndValue(String key) throws SQLException {
		deleteById(key);
	}
}
