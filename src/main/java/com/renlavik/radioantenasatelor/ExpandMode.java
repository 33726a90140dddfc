/*
 * Expansion modes; AUTOMATIC is the only value.
 */
package com.renlavik.radioantenasatelor;

public enum ExpandMode {
	AUTOMATIC
}
