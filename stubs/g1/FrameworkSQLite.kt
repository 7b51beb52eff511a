/*
 * Stand-in for androidx.sqlite's framework open helper (FrameworkSQLiteOpenHelper) under its short
 * name h_2(context, name, callback, useNoBackupDirectory, allowDataLossOnRecovery): Android's own
 * SQLiteOpenHelper over the named database, kept in the no-backup folder when asked, with the
 * callback's version, create and upgrade. Recovery from a corrupt file is Android's default.
 */
package g1

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import f1.a_2
import f1.d_2
import java.io.File

class h_2(
    context: Context,
    name: String?,
    private val callback: a_2,
    useNoBackupDirectory: Boolean,
    allowDataLossOnRecovery: Boolean,
) : SQLiteOpenHelper(
    context,
    if (useNoBackupDirectory && name != null) File(context.noBackupFilesDir, name).path else name,
    null,
    callback.a,
), d_2 {
    override fun onCreate(db: SQLiteDatabase) = callback.onCreate(db)
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = callback.onUpgrade(db, oldVersion, newVersion)
}
