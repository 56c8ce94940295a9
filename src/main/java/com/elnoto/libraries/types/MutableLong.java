/*
 * Mutable box for a Long that a called method can fill in for its caller. It starts with whatever
 * the constructor got, which may be null.
 */
package com.elnoto.libraries.types;

/**
 * A Long holder that a method can update for its caller. It may hold null until set.
 */
public class MutableLong {

	private Long value;

	public MutableLong(Long value) {
		this.value = value;
	}

	/**
	 * @return the value, or null if none was set
	 */
	public Long get() {
		return value;
	}

	/**
	 * The primitive argument is boxed, so once set the value is never null again.
	 */
	public void set(long value) {
		this.value = value;
	}

	/**
	 * @return the value as a primitive; throws NullPointerException if none was set
	 */
	public long longValue() {
		return value.longValue();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
