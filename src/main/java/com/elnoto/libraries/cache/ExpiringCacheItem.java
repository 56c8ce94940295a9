/*
 * Pairs a value with an absolute expiry time in wall-clock milliseconds, fixed when the holder is
 * created. Callers check isExpired; getItem still gives the value after expiry.
 */
package com.elnoto.libraries.cache;

/**
 * Holds one cached item for a fixed time. The lifetime starts when the holder is created; a
 * lifetime of zero or less (such as -1) makes it expired from the start.
 */
public class ExpiringCacheItem<T> {

	private final T item;
	private final long expiresAt;

	/**
	 * @param item the value to cache, may be null
	 * @param lifetimeMs how long the item stays valid, in milliseconds
	 */
	public ExpiringCacheItem(T item, long lifetimeMs) {
		this.item = item;
		// Example: created at t ms with a lifetime of 5000, it expires at t+5000. isExpired uses
		// >=, so it turns true exactly at that time.
		this.expiresAt = System.currentTimeMillis() + lifetimeMs;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAt;
	}

	/**
	 * @return the cached item, whether or not it has expired
	 */
	public T getItem() {
		return item;
	}
}
