/*
 * Stand-in for androidx.sqlite's open-helper types under the short names the code uses: a_2 the
 * callback (SupportSQLiteOpenHelper.Callback: version a, create and upgrade), b_2 the
 * configuration (Configuration: context a, database name b, callback c), c_2 the factory
 * (Factory.e builds a helper from a configuration) and d_2 the helper.
 */
package f1

import android.content.Context
import android.database.sqlite.SQLiteDatabase

abstract class a_2(@JvmField val a: Int) {
    abstract fun onCreate(db: SQLiteDatabase)
    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
}

class b_2(@JvmField val a: Context, @JvmField val b: String?, @JvmField val c: a_2)

interface c_2 {
    fun e(config: b_2): d_2
}

interface d_2
