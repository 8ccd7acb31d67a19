/*
 * Room DAO over the contacts table. Both inserts replace rows whose key conflicts, and all() is a
 * LiveData query that Room runs again after each change to that table, ordered by key.
 */
package com.aldevex.db.local;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import db.ContactDeleteRequest;

@Dao
public interface ContactDao {

	/** Upserts one page of contacts: a row with the same key is replaced. */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void replaceAll(List<ContactDeleteRequest> contacts);

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insert(ContactDeleteRequest contact);

	/** Removes the row with the request's key. */
	@Delete
	void delete(ContactDeleteRequest request);

	/** Every stored contact, again after each change. */
	@Query("SELECT * FROM contacts ORDER BY `key`")
	LiveData<List<ContactDeleteRequest>> all();
}
