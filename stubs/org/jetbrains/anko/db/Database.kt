// Stand-in for Anko's SQLite helpers (org.jetbrains.anko.db), which no registry serves: the members that the
// app calls, on android.database.sqlite. A "{name}" in a where clause becomes a "?" parameter.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** An open helper whose [use] runs a block on the database, one block at a time. */
abstract class ManagedSQLiteOpenHelper(context: Context, name: String?, version: Int = 1) :
    SQLiteOpenHelper(context, name, null, version) {

    /**
     * Holds the lock through the whole block and never closes the database; Anko closes it after
     * its last block ends.
     */
    fun <T> use(block: SQLiteDatabase.() -> T): T = synchronized(this) { writableDatabase.block() }
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val table: String, private val columns: Array<out String>) {
    private var groupBy: String? = null
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    fun groupBy(value: String): SelectQueryBuilder {
        groupBy = value
        return this
    }

    /**
     * Values bind as strings, so true binds "true"; Anko writes 1 into the SQL.
     */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val (clause, values) = parameters(select, args)
        selection = clause
        selectionArgs = values
        return this
    }

    fun <T> exec(block: Cursor.() -> T): T =
        db.query(table, columns, selection, selectionArgs, groupBy, null, null).use { it.block() }
}

/** Turns each "{name}" of [clause] into "?" and gives the values in the order they appear. */
private fun parameters(clause: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val named = args.toMap()
    val values = ArrayList<String>()
    val sql = Regex("\\{([^}]+)\\}").replace(clause) {
        values.add((named[it.groupValues[1]] ?: throw IllegalArgumentException("No value for ${it.value}")).toString())
        "?"
    }
    return sql to values.toTypedArray()
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    val row = ContentValues()
    for ((column, value) in values) {
        when (value) {
            null -> row.putNull(column)
            is Int -> row.put(column, value)
            is Long -> row.put(column, value)
            is Double -> row.put(column, value)
            is Boolean -> row.put(column, value)
            else -> row.put(column, value.toString())
        }
    }
    return insert(tableName, null, row)
}

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    if (whereClause.isEmpty()) return delete(tableName, null, null)
    val (clause, values) = parameters(whereClause, args)
    return delete(tableName, clause, values)
}
