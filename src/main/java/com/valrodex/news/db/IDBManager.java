/*
 * Contract for recording read articles by artid and checking whether one exists.
 */
package com.valrodex.news.db;

public interface IDBManager {
	void closeDb();

	void addRead(String artid, String link);

	boolean findRead(String artid);
}
