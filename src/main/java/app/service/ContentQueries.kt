package app.service

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/** Content queries that source removal runs while it verifies files. */
object ContentQueries {
    /** Queries [uri] with the [projection] and the query arguments (such as the trashed-match one). */
    fun query(resolver: ContentResolver, uri: Uri, projection: Array<String>, queryArgs: Bundle): Cursor? =
        resolver.query(uri, projection, queryArgs, null)
}
