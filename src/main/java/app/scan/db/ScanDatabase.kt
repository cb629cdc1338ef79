/*
 * Creates and opens the SQLite database named "ScanDatabase" at version 1. The constructor is
 * private, so instances come only from create.
 */
package app.scan.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

/** The stored groups: one IMAGE_BEAN row per image, with its group, path, size and modification time. */
class ScanDatabase private constructor(context: Context) : ManagedSQLiteOpenHelper(context, "ScanDatabase", 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS IMAGE_BEAN (GROUP_ID INTEGER NOT NULL, PATH TEXT NOT NULL, SIZE INTEGER NOT NULL, TIME INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table, so stored groups are discarded rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS IMAGE_BEAN")
        onCreate(db)
    }

    companion object {
        /**
         * Passing the application context keeps the helper from holding on to an activity.
         */
        fun create(context: Context) = ScanDatabase(context.applicationContext)
    }
}
