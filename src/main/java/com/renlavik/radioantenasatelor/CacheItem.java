package com.renlavik.radioantenasatelor;

import java.io.Serializable;

/**
 * One cached file: where it is stored and how far it got.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;
	String		path	 = "";
	String		tag		 = "";
	CacheStatus	status	 = CacheStatus.NONE;
	int			progress;
	boolean		complete;

	/** A fresh item, returned for items that do not exist. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
