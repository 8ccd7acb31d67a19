package com.aldevex.db.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import java.util.List;

import db.ContactDeleteRequest;

@Dao
public interface ContactDao {

	/** Upserts one page of contacts: a row with the same key is replaced. */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void replaceAll(List<ContactDeleteRequest> contacts);

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insert(ContactDeleteRequest contact);
}
