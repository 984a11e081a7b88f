/*
 * Compile-time switch for debug behaviour; false turns it off.
 */
package com.renralia.constant;

public class Config {
	public static final boolean DEBUG = false;
}
