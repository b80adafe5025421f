/*
 * Immutable holder for the BaseX database name and an optional database directory; path is null
 * when the one-argument constructor is used.
 */
package org.priledor.dmp.ws;

public class DmpSharedBaseXConfiguration {

	private final String db;
	private final String path;

	public DmpSharedBaseXConfiguration(String db) {
		this(db, null);
	}

	public DmpSharedBaseXConfiguration(String db, String path) {
		this.db = db;
		this.path = path;
	}

	public String getDb() {
		return db;
	}

	public String getPath() {
		return path;
	}

}
