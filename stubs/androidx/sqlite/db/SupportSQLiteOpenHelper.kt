/*
 * Stand-in for androidx.sqlite's open-helper types, called members only: the helper
 * (SupportSQLiteOpenHelper), its callback (Callback: version, create and upgrade), its
 * configuration (Configuration: context, database name, callback) and its factory (Factory.create
 * builds a helper from a configuration).
 */
package androidx.sqlite.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

interface SupportSQLiteOpenHelper {
    abstract class Callback(@JvmField val version: Int) {
        abstract fun onCreate(db: SQLiteDatabase)
        abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    }

    class Configuration(@JvmField val context: Context, @JvmField val name: String?, @JvmField val callback: Callback)

    interface Factory {
        fun create(configuration: Configuration): SupportSQLiteOpenHelper
    }
}
