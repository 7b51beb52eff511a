/*
 * Stand-in for androidx.sqlite's framework open helper (FrameworkSQLiteOpenHelper(context, name,
 * callback, useNoBackupDirectory, allowDataLossOnRecovery)): Android's own
 * SQLiteOpenHelper over the named database, kept in the no-backup folder when asked, with the
 * callback's version, create and upgrade. Recovery from a corrupt file is Android's default.
 */
package androidx.sqlite.db.framework

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteOpenHelper
import java.io.File

class FrameworkSQLiteOpenHelper(
    context: Context,
    name: String?,
    private val callback: SupportSQLiteOpenHelper.Callback,
    useNoBackupDirectory: Boolean,
    allowDataLossOnRecovery: Boolean,
) : SQLiteOpenHelper(
    context,
    if (useNoBackupDirectory && name != null) File(context.noBackupFilesDir, name).path else name,
    null,
    callback.version,
), SupportSQLiteOpenHelper {
    override fun onCreate(db: SQLiteDatabase) = callback.onCreate(db)
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = callback.onUpgrade(db, oldVersion, newVersion)
}
