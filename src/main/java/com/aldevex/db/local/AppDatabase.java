/*
 * Declares the Room database with one entity at schema version 1; Room generates the contactDao
 * implementation.
 */
package com.aldevex.db.local;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import db.ContactDeleteRequest;

@Database(entities = {ContactDeleteRequest.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

	public abstract ContactDao contactDao();
}
