package com.renlano.LANmote.callbacks;

/**
 * Listener interface which accepts a single int value.
 */
public interface IntListener {

	/**
	 * This is the only abstract method, so a lambda or method reference can implement it.
	 */
	void accept(final int value);
}
