/*
 * Bundles many unrelated callback interfaces into one object: the integer kind picks the
 * behaviour, and the untyped target supplies the data, cast in each branch to the type that branch
 * expects. Channel handlers register platform objects under identifiers sent by the caller and
 * reply with wrapped results or errors, while reply handlers turn list-shaped channel replies into
 * reported errors. Background jobs run SQL against the event database inside transactions to
 * aggregate, expire or reset dropped-event records, and the expiry job builds a second instance of
 * kind 24 to read its count cursor through apply. upload posts a gzip-compressed JSON body over
 * HTTP and maps network and encoding failures to status-like responses. Task completion handlers
 * turn authentication results into wrapped replies.
 */
package vault.auth

import actions.Action
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import android.view.View
import android.webkit.WebStorage
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import authmodels.ActionCodeOutcome
import authmodels.AuthOutcome
import authmodels.EmailActionInfo
import authmodels.SignInMethodResult
import authplugin.ActionCodeData
import authplugin.ActionCodeOperation
import authplugin.ActionCodeResultData
import authplugin.AuthError
import authplugin.AuthPlugin
import authplugin.UnlinkCall
import backend.BackendRequest
import backend.BackendResponse
import backend.TransportBackend
import binding.Delegate
import binding.DelegateKey
import builders.MetricsBuilder
import builders.RowCollector
import callback.PendingReply
import channel.ChannelHandler
import channel.ReplyHandler
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import container.Container
import contexts.DeliveryContext
import credentials.CreateCredentialCallback
import credentials.GetCredentialCallback
import delegate.DelegateProvider
import encoding.EncodingException
import errors.ExceptionParser
import failures.Failures
import functions.Callback
import input.KeyEventCallback
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import jsonwriter.JsonEncoderConfig
import jsonwriter.JsonObjectWriter
import lists.EmptyLists
import lists.ListUtils
import logging.LogHelper
import matcher.ViewMatcher
import metrics.DropReason
import metrics.MetricsSnapshot
import org.json.JSONException
import org.json.JSONObject
import outcome.FailureValue
import outcome.Outcomes
import payloads.LogResponse
import persistence.ActiveContextsQuery
import persistence.EventDatabase
import persistence.UploadHandler
import plugin.AuthResultMapper
import plugin.Reply
import provider.PayloadProvider
import replies.ReplyErrors
import scheduling.ContextInitializer
import scheduling.MetricsUploader
import text.StringMatch
import work.RunnableTask

// Shared callback object; [kind] selects which behaviour each callback runs for [target].
class MultiHandler(@JvmField val target: Any?, @JvmField val kind: Int) :
    ChannelHandler,
    ReplyHandler,
    PayloadProvider,
    OnSuccessListener<Any?>,
    RunnableTask,
    DelegateProvider,
    ViewMatcher,
    UploadHandler,
    OnCompleteListener<Any?> {

    /**
     * Registers an object with the instance manager under the identifier sent as the first call
     * argument, then answers on reply. Kind 2 registers the shared WebStorage instance, and every
     * other kind registers a new ClientImpl built around the ClientApi target. A Throwable thrown
     * while registering is turned into an error list by Failures.wrapError instead of escaping, so
     * a failed registration still produces a reply. A successful one replies with
     * wrapResult(null).
     */
    override fun handleChannelCall(call: Any?, reply: Reply) {
        if (kind == 2) {
            val self = target as WebStorageApi
            val args = call as List<Any?>
            // The first argument must be a Long, and these casts run outside the try, so a call of
            // the wrong shape throws before any reply is sent.
            val arg0 = args[0] as Long
            val wrapped: List<Any?> = try {
                (self.registrar.instanceManager as InstanceManager).addInstance(WebStorage.getInstance(), arg0)
                Wrappers.wrapResult(null)
            } catch (error: Throwable) {
                Failures.wrapError(error)
            }
            reply.send(wrapped)
            // Returning here keeps the ClientApi branch below from also running for kind 2.
            return
        }
        val self = target as ClientApi
        val args = call as List<Any?>
        val arg0 = args[0] as Long
        val wrapped: List<Any?> = try {
            (self.registrar.instanceManager as InstanceManager).addInstance(ClientImpl(self), arg0)
            Wrappers.wrapResult(null)
        } catch (error: Throwable) {
            Failures.wrapError(error)
        }
        reply.send(wrapped)
    }

    /**
     * Cursor callback for the expiry query of runInBackground kind 21. Each row holds COUNT(*) in
     * column 0 and transport_name in column 1, and each row is recorded as that many events
     * dropped for being too old. For example, a row (3, "a") records three MESSAGE_TOO_OLD drops
     * for "a". The kind is not checked, so any cursor passed in is read with this column layout,
     * and an empty cursor records nothing. Returns null because only the side effect matters.
     */
    override fun apply(value: Any?): Any? {
        val db = value as Cursor
        val store = target as EventDatabase
        while (db.moveToNext()) {
            // This column is the COUNT(*) of the grouped query in kind 21.
            val backendNumber = db.getInt(0)
            val string = db.getString(1)
            store.recordDropped(backendNumber, DropReason.MESSAGE_TOO_OLD, string)
        }
        return null
    }

    /**
     * Ignores the key and returns the target itself, which must be a Delegate or the cast throws.
     */
    override fun getDelegate(key: DelegateKey): Any? = target as Delegate

    /**
     * Returns true as soon as the view is an instance of any class in the target array; isInstance
     * also accepts subclasses. An empty array matches nothing and yields false.
     */
    override fun matchesViewClass(view: View): Boolean {
        val classes = target as Array<Class<*>>
        for (`class` in classes) {
            if (`class`.isInstance(view)) return true
        }
        return false
    }

    /**
     * Runs one of four database jobs chosen by kind. Kinds 20 to 22 each open their own
     * transaction and end it in finally, so an exception before setTransactionSuccessful rolls
     * their work back.
     */
    override fun runInBackground(): Any? {
        when (kind) {
            // Reads every dropped-event row (source, reason, count) and folds the rows through a
            // RowCollector into the hash map and builder, returning the resulting MetricsSnapshot.
            20 -> {
                val store = target as EventDatabase
                val metricsCount = MetricsSnapshot.defaultCount
                val builder = MetricsBuilder()
                // The builder starts with no window, no global metrics and an empty source list,
                // and the collector fills it only from the rows read.
                builder.timeWindow = null
                builder.sourceMetrics = ArrayList()
                builder.globalMetrics = null
                builder.namespace = ""
                val hashMap = hashMapOf<Any?, Any?>()
                val database: SQLiteDatabase = store.openDatabase()
                database.beginTransaction()
                try {
                    val query = "SELECT log_source, reason, events_dropped_count FROM log_event_dropped"
                    val cursor = database.rawQuery(query, arrayOf<String>())
                    // useCursor hands the cursor to the collector and returns what the collector
                    // produces; the cast requires that to be a MetricsSnapshot.
                    val aggregatedCounts = EventDatabase.useCursor(cursor, RowCollector(store, hashMap, builder, 4)) as MetricsSnapshot
                    database.setTransactionSuccessful()
                    return aggregatedCounts
                } finally {
                    database.endTransaction()
                }
            }
            // Expires events older than the configured clean-up age. It first counts them per
            // transport and records those counts as drops, then deletes them and returns the
            // number of deleted rows. For example, now = 1,000,000 ms and cleanUpAge = 600,000
            // give a cutoff of 400,000, so only rows with timestamp_ms below 400,000 are counted
            // and removed.
            21 -> {
                val store = target as EventDatabase
                val cutoff = store.clock.now() - store.config.cleanUpAge
                val database = store.openDatabase()
                database.beginTransaction()
                try {
                    // The count and the delete bind the same cutoff inside one transaction, so
                    // both act on the same set of rows.
                    val degree = arrayOf<String>(cutoff.toString())
                    val columnCount = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        degree
                    )
                    // Counting has to come before the delete, or the rows would be gone before
                    // their drops were recorded. The kind-24 handler reads this cursor through
                    // apply.
                    EventDatabase.useCursor(columnCount, MultiHandler(store, 24))
                    val deletedEvents = database.delete("events", "timestamp_ms < ?", degree)
                    database.setTransactionSuccessful()
                    return deletedEvents
                } finally {
                    database.endTransaction()
                }
            }
            // Clears all recorded drops and stamps the current clock time as the last metrics
            // upload. Both statements share one transaction, so the reset and the new timestamp
            // commit together or not at all.
            22 -> {
                val store = (target as MetricsUploader).store as EventDatabase
                val database = store.openDatabase()
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.now()).execute()
                    database.setTransactionSuccessful()
                    return null
                } finally {
                    database.endTransaction()
                }
            }
            else -> {
                // Any other kind treats the target as a ContextInitializer. Each delivery context
                // returned by the active-contexts query is passed back to its scheduler with the
                // arguments 1 and false.
                val initializer = target as ContextInitializer
                for (entry in (initializer.store as EventDatabase).inTransaction(ActiveContextsQuery()) as Iterable<DeliveryContext>) {
                    val context: DeliveryContext = entry
                    initializer.scheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Returns the target unchanged, whatever container is passed.
     */
    override fun getPayload(container: Container): Any? = target

    /**
     * Handles replies to the instance-creation messages. Kinds 0, 1, 3, 4, 6 and 7 differ only in
     * the type name used for reporting and the channel named in the connection error. A list reply
     * with more than one element is read as three strings and reported as a ChannelError; a list
     * of one element or none is taken as success, and nothing is reported. A reply that is not a
     * list, null included, means the channel could not be reached and is reported as a
     * channel-error. Any other kind handles a key event reply.
     */
    override fun handleReply(reply: Any?) {
        when (kind) {
            0 -> {
                val hasSize = reply is List<*>
                val logger = (target as FileText).callback
                if (hasSize) {
                    val list = reply as List<Any?>
                    // Example: the list ["e1", "m1", null] has size 3 and builds
                    // ChannelError("e1", "m1", null), which is reported under the type name of
                    // this branch.
                    if (list.size > 1) {
                        val errorFactory = list[0] as String
                        val factory = list[1] as String
                        val details = list[2] as String?
                        val exception = ChannelError(errorFactory, factory, details)
                        ReplyErrors.sendError(exception, "WebSettings", logger)
                    }
                } else {
                    ReplyErrors.sendChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebSettings.pigeon_newInstance'.", "", "WebSettings", logger)
                }
            }
            // Same handling as kind 0, reported under WebStorage.
            1 -> {
                val hasSize = reply is List<*>
                val logger = (target as FileText).callback
                if (hasSize) {
                    val list = reply as List<Any?>
                    if (list.size > 1) {
                        val errorFactory = list[0] as String
                        val factory = list[1] as String
                        val details = list[2] as String?
                        val exception = ChannelError(errorFactory, factory, details)
                        ReplyErrors.sendError(exception, "WebStorage", logger)
                    }
                } else {
                    ReplyErrors.sendChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebStorage.pigeon_newInstance'.", "", "WebStorage", logger)
                }
            }
            // Same handling as kind 0, reported under WebView.
            3 -> {
                val hasSize = reply is List<*>
                val logger = (target as FileText).callback
                if (hasSize) {
                    val list = reply as List<Any?>
                    if (list.size > 1) {
                        val errorFactory = list[0] as String
                        val factory = list[1] as String
                        val details = list[2] as String?
                        val exception = ChannelError(errorFactory, factory, details)
                        ReplyErrors.sendError(exception, "WebView", logger)
                    }
                } else {
                    ReplyErrors.sendChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance'.", "", "WebView", logger)
                }
            }
            // Same handling as kind 0, reported under WebViewClient.
            4 -> {
                val hasSize = reply is List<*>
                val logger = (target as FileText).callback
                if (hasSize) {
                    val list = reply as List<Any?>
                    if (list.size > 1) {
                        val errorFactory = list[0] as String
                        val factory = list[1] as String
                        val details = list[2] as String?
                        val exception = ChannelError(errorFactory, factory, details)
                        ReplyErrors.sendError(exception, "WebViewClient", logger)
                    }
                } else {
                    ReplyErrors.sendChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance'.", "", "WebViewClient", logger)
                }
            }
            // Same handling as kind 0, reported under WebViewPoint.
            6 -> {
                val hasSize = reply is List<*>
                val logger = (target as FileText).callback
                if (hasSize) {
                    val list = reply as List<Any?>
                    if (list.size > 1) {
                        val errorFactory = list[0] as String
                        val factory = list[1] as String
                        val details = list[2] as String?
                        val exception = ChannelError(errorFactory, factory, details)
                        ReplyErrors.sendError(exception, "WebViewPoint", logger)
                    }
                } else {
                    ReplyErrors.sendChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.", "", "WebViewPoint", logger)
                }
            }
            // Same handling as kind 0, reported under X509Certificate.
            7 -> {
                val hasSize = reply is List<*>
                val logger = (target as FileText).callback
                if (hasSize) {
                    val list = reply as List<Any?>
                    if (list.size > 1) {
                        val errorFactory = list[0] as String
                        val factory = list[1] as String
                        val details = list[2] as String?
                        val exception = ChannelError(errorFactory, factory, details)
                        ReplyErrors.sendError(exception, "X509Certificate", logger)
                    }
                } else {
                    ReplyErrors.sendChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.", "", "X509Certificate", logger)
                }
            }
            else -> {
                // Key event reply: a JSONObject whose "handled" flag says whether the event was
                // consumed. A null reply, or a JSONObject without a boolean "handled", leaves
                // handled false. A JSONException is only logged, so the callback below still runs
                // once.
                val logger = "KeyEventChannel"
                var handled = false
                if (reply != null) {
                    try {
                        val json = reply as JSONObject
                        handled = json.getBoolean("handled")
                    } catch (exception: JSONException) {
                        Log.e(logger, "Unable to unpack JSON message: $exception")
                    }
                }
                ((target as MultiHandler).target as KeyEventCallback).onHandled(handled)
            }
        }
    }

    /**
     * Sends the request body as gzip-compressed JSON in a POST to the request URL and turns the
     * outcome into a BackendResponse of (status, redirect URL, wait millis). Failures while
     * opening the output stream or writing become synthetic statuses rather than exceptions. An
     * IOException from reading the status or the response body still propagates to the caller.
     */
    @Throws(IOException::class)
    fun upload(`object`: Any?): BackendResponse {
        val request = `object` as BackendRequest
        val transport = target as TransportBackend
        val url = request.url
        val tag = LogHelper.tag("CctTransportBackend")
        // Level 4 is Log.INFO, so the URL is only logged when INFO logging is enabled for this
        // tag.
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, java.lang.String.format("Making request to: %s", url))
        }
        val urlConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // transport.
        urlConnection.connectTimeout = 30000
        urlConnection.readTimeout = transport.readTimeout
        urlConnection.doOutput = true
        // Redirects are not followed automatically, so 301, 302 and 307 reach the status check
        // below and are returned with their Location for the caller to handle.
        urlConnection.instanceFollowRedirects = false
        urlConnection.requestMethod = "POST"
        urlConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // These headers declare a gzip JSON body and accept a gzip response, matching the
        // GZIPOutputStream used for writing and the Content-Encoding check used when reading.
        urlConnection.setRequestProperty("Content-Encoding", "gzip")
        urlConnection.setRequestProperty("Content-Type", "application/json")
        urlConnection.setRequestProperty("Accept-Encoding", "gzip")
        val key = request.apiKey
        // The key header is only sent when the request carries a key.
        if (key != null) {
            urlConnection.setRequestProperty("X-Goog-Api-Key", key)
        }

        try {
            // The nested use blocks close the gzip stream before the connection's output stream,
            // which lets the gzip trailer be written. The writer is flushed inside so that
            // buffered JSON reaches the gzip stream before it closes.
            urlConnection.outputStream.use { gzipOutputStream ->
                GZIPOutputStream(gzipOutputStream).use { gzipOutputStreamUse ->
                    val csvOutputter = transport.encoderHolder
                    val jsonlBytesLoad = request.body
                    val bufferedWriter = BufferedWriter(OutputStreamWriter(gzipOutputStreamUse))
                    // The transport's encoder must be a JsonEncoderConfig; its encoders, fallback
                    // encoder and null-value setting configure the JSON writer.
                    val csvFormat = csvOutputter.encoder as JsonEncoderConfig
                    val jsonObjectJsonlBytesWriter = JsonObjectWriter(bufferedWriter, csvFormat.objectEncoders, csvFormat.valueEncoders, csvFormat.fallbackEncoder, csvFormat.ignoreNullValues)
                    jsonObjectJsonlBytesWriter.write(jsonlBytesLoad)
                    jsonObjectJsonlBytesWriter.finish()
                    jsonObjectJsonlBytesWriter.writer.flush()
                }
            }
        } catch (exception: ConnectException) {
            LogHelper.error(exception, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return BackendResponse(500, null, 0L)
        } catch (exception: UnknownHostException) {
            LogHelper.error(exception, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return BackendResponse(500, null, 0L)
        } catch (exception: EncodingException) {
            LogHelper.error(exception, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return BackendResponse(400, null, 0L)
        } catch (exception: IOException) {
            LogHelper.error(exception, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return BackendResponse(400, null, 0L)
        }

        // Reading the response code completes the exchange. An IOException thrown here is not
        // caught and propagates to the caller.
        val responseCode = urlConnection.responseCode
        val tag2 = LogHelper.tag("CctTransportBackend")
        if (Log.isLoggable(tag2, 4)) {
            Log.i(tag2, java.lang.String.format("Status Code: %d", responseCode))
        }
        LogHelper.debug("CctTransportBackend", "Content-Type: %s", urlConnection.getHeaderField("Content-Type"))
        LogHelper.debug("CctTransportBackend", "Content-Encoding: %s", urlConnection.getHeaderField("Content-Encoding"))
        // Example: a 307 returns (307, URL of its Location header, 0). Only these three codes
        // count as redirects; a 308 falls through to the non-200 case with a null URL.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val field = urlConnection.getHeaderField("Location")
            return BackendResponse(responseCode, URL(field), 0L)
        }
        // Any other non-200 status, such as 503, is returned without reading the body, so no wait
        // time is extracted.
        if (responseCode != 200) {
            return BackendResponse(responseCode, null, 0L)
        }
        return urlConnection.inputStream.use { inputStream ->
            val responseStream: InputStream = if ("gzip" == urlConnection.getHeaderField("Content-Encoding")) {
                GZIPInputStream(inputStream)
            } else {
                inputStream
            }
            responseStream.use { stream ->
                val inputStreamReader = InputStreamReader(stream)
                // Only the wait time from the parsed LogResponse is kept in the result.
                val logResponse = LogResponse.parse(BufferedReader(inputStreamReader))
                BackendResponse(responseCode, null, logResponse.waitMillis)
            }
        }
    }

    /**
     * Completes a pending channel reply from a finished Task. Kinds 25 to 28 use a PendingReply
     * target, and any other kind uses an UnlinkCall. Each success value and each parsed failure is
     * checked with Outcomes.exceptionOrNull: a non-null exception is sent through
     * Failures.wrapFailure, and otherwise the value goes through Wrappers.wrapResult. Every path
     * sends exactly one reply.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            // Sign-in methods: the list is copied, and a null list is replaced by the shared empty
            // list, so a missing list is sent as empty.
            25 -> {
                val registry = AuthPlugin.registry
                val successful = task.isSuccessful
                val reply = (target as PendingReply).reply
                if (successful) {
                    val signInResponse = task.result as SignInMethodResult
                    val signInMethods = signInResponse.signInMethods
                    val extraCredentialDatum: Any? = if (signInMethods != null) ListUtils.copyOf(signInMethods) else EmptyLists.EMPTY
                    val error = Outcomes.exceptionOrNull(extraCredentialDatum)
                    if (error != null) {
                        reply.send(Failures.wrapFailure(error))
                    } else {
                        val extraCredentialDatum2 = if (extraCredentialDatum is FailureValue) null else extraCredentialDatum
                        reply.send(Wrappers.wrapResult(extraCredentialDatum2))
                    }
                } else {
                    // The task exception is parsed into a plugin error and wrapped as a failure
                    // outcome, the same pattern every kind below uses for a failed task.
                    val failure = Failures.createFailure(ExceptionParser.parse(task.exception))
                    val error = Outcomes.exceptionOrNull(failure)
                    if (error != null) {
                        reply.send(Failures.wrapFailure(error))
                    } else {
                        reply.send(Wrappers.wrapResult(null))
                    }
                }
            }
            // Maps the numeric operation to an ActionCodeOperation; 3, and any code not listed,
            // map to UNKNOWN. Example: operation 5 gives VERIFY_AND_CHANGE_EMAIL with both the
            // current and previous email, while operation 0 with null info gives PASSWORD_RESET
            // with empty code data.
            26 -> {
                val registry = AuthPlugin.registry
                val successful = task.isSuccessful
                val reply = (target as PendingReply).reply
                if (successful) {
                    val passwordResetResponse = task.result as ActionCodeOutcome
                    val operationCode = passwordResetResponse.operation

                    val actionCodeOperation = when (operationCode) {
                        0 -> ActionCodeOperation.PASSWORD_RESET
                        1 -> ActionCodeOperation.VERIFY_EMAIL
                        2 -> ActionCodeOperation.RECOVER_EMAIL
                        4 -> ActionCodeOperation.EMAIL_SIGN_IN
                        5 -> ActionCodeOperation.VERIFY_AND_CHANGE_EMAIL
                        6 -> ActionCodeOperation.REVERT_SECOND_FACTOR_ADDITION
                        else -> ActionCodeOperation.UNKNOWN
                    }
                    val info = passwordResetResponse.info
                    // Operations 0 and 1 carry only the email and need non-null info. Operations 2
                    // and 5 take the current and previous email from an EmailActionInfo. Every
                    // other case, 0 or 1 without info included, gets empty data.
                    val codeData = if (info != null && (operationCode == 1 || operationCode == 0)) {
                        ActionCodeData(info.getEmail())
                    } else {
                        if (operationCode == 2 || operationCode == 5) {
                            val emailInfo = info as EmailActionInfo
                            ActionCodeData(emailInfo.email as String, emailInfo.previousEmail)
                        } else {
                            ActionCodeData()
                        }
                    }
                    val resultData = ActionCodeResultData(actionCodeOperation, codeData)
                    val error = Outcomes.exceptionOrNull(resultData)
                    if (error != null) {
                        reply.send(Failures.wrapFailure(error))
                    } else {
                        reply.send(Wrappers.wrapResult(resultData))
                    }
                } else {
                    val failure = Failures.createFailure(ExceptionParser.parse(task.exception))
                    val error = Outcomes.exceptionOrNull(failure)
                    if (error != null) {
                        reply.send(Failures.wrapFailure(error))
                    } else {
                        reply.send(Wrappers.wrapResult(null))
                    }
                }
            }
            // A null string result is replaced by an empty string before replying, so the other
            // side receives a String rather than null.
            27 -> {
                val registry = AuthPlugin.registry
                val successful = task.isSuccessful
                val reply = (target as PendingReply).reply
                if (successful) {
                    var value = task.result as String?
                    if (value == null) value = ""
                    val error = Outcomes.exceptionOrNull(value)
                    if (error != null) {
                        reply.send(Failures.wrapFailure(error))
                    } else {
                        reply.send(Wrappers.wrapResult(value))
                    }
                } else {
                    val failure = Failures.createFailure(ExceptionParser.parse(task.exception))
                    val error = Outcomes.exceptionOrNull(failure)
                    if (error != null) {
                        reply.send(Failures.wrapFailure(error))
                    } else {
                        reply.send(Wrappers.wrapResult(null))
                    }
                }
            }
            // Auth results are converted with AuthResultMapper before the outcome check.
            28 -> {
                val successful = task.isSuccessful
                val reply = (target as PendingReply).reply
                if (successful) {
                    val taskApiResponse = task.result as AuthOutcome
                    val resultData = AuthResultMapper.toResultData(taskApiResponse)
                    val error = Outcomes.exceptionOrNull(resultData)
                    if (error != null) {
                        reply.send(Failures.wrapFailure(error))
                    } else {
                        reply.send(Wrappers.wrapResult(resultData))
                    }
                } else {
                    val failure = Failures.createFailure(ExceptionParser.parse(task.exception))
                    val error = Outcomes.exceptionOrNull(failure)
                    if (error != null) {
                        reply.send(Failures.wrapFailure(error))
                    } else {
                        reply.send(Wrappers.wrapResult(null))
                    }
                }
            }
            else -> {
                // Unlink completion: a success is mapped as in kind 28. A failure whose message
                // contains the not-linked sentence is reported as NO_SUCH_PROVIDER instead of
                // going through the generic parser.
                val successful = task.isSuccessful
                val reply = (target as UnlinkCall).reply
                if (successful) {
                    val taskApiResponse = task.result as AuthOutcome
                    val resultData = AuthResultMapper.toResultData(taskApiResponse)
                    val error = Outcomes.exceptionOrNull(resultData)
                    if (error != null) {
                        reply.send(Failures.wrapFailure(error))
                    } else {
                        reply.send(Wrappers.wrapResult(resultData))
                    }
                } else {
                    val exception = task.exception
                    if (exception != null) {
                        val message = exception.message
                        // Only a message containing this exact sentence takes this path. Other
                        // messages, and a null message or exception, go to ExceptionParser below.
                        if (message != null && StringMatch.contains(message, "User was not linked to an account with the given provider.")) {
                            val authError = AuthError("NO_SUCH_PROVIDER", "User was not linked to an account with the given provider.", null)
                            val failure = Failures.createFailure(authError)
                            val error = Outcomes.exceptionOrNull(failure)
                            if (error != null) {
                                reply.send(Failures.wrapFailure(error))
                                // These returns keep the generic failure handling below from
                                // sending a second reply.
                                return
                            }
                            reply.send(Wrappers.wrapResult(null))
                            return
                        }
                    }
                    val failure = Failures.createFailure(ExceptionParser.parse(exception))
                    val error = Outcomes.exceptionOrNull(failure)
                    if (error != null) {
                        reply.send(Failures.wrapFailure(error))
                    } else {
                        reply.send(Wrappers.wrapResult(null))
                    }
                }
            }
        }
    }

    /**
     * Forwards the success value according to kind. Kinds 9 and 10 pass the target callback and
     * the value to the credential provider's static helpers for create and get requests. Kinds 11
     * and 12 invoke the target as a Callback, and every other kind invokes it as an Action.
     */
    override fun onSuccess(`object`: Any?) {
        if (kind == 9) {
            CredentialProviderPlayServicesImpl.`$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc`(target as CreateCredentialCallback, `object`)
        } else if (kind == 10) {
            CredentialProviderPlayServicesImpl.`$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y`(target as GetCredentialCallback, `object`)
        } else if (kind == 11 || kind == 12) {
            (target as Callback).invoke(`object`)
        } else {
            (target as Action).invoke(`object`)
        }
    }
}
