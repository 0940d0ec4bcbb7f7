/*
 * Fetches the body of a URL into memory and turns every outcome into a Result: either the bytes,
 * or an Error that names the URL. run walks a fixed chain of steps: open the connection, connect,
 * check the HTTP status when the connection is HTTP, read the stream to its end, then close. Each
 * step runs only when the one before it succeeded, and the first failure becomes the result.
 * ResultDelivery carries that single result to the handler, so the completion is not called on the
 * downloading thread.
 */
package com.lorvemex.android.sdk

import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads one URL on whatever thread runs it and reports a single Result, posted to
 * Lorvemex.mainHandler, so the completion always runs on that handler's thread.
 */
class DownloadTask(
    private val url: URL,
    private val completion: Completion<Result<ByteArray, Error>>
) : Runnable {

    override fun run() {
        val r: Result<ByteArray, Error> = try {
            val connResult = try {
                Result.Success(url.openConnection())
            } catch (e: IOException) {
                Result.Failure(Error.DownloadFailed.create(url.toString(), e.localizedMessage ?: ""))
            }
            when (connResult) {
                is Result.Failure -> Result.Failure(connResult.error)
                is Result.Success -> {
                    val connection = connResult.value
                    // openConnection comes from Java, so Kotlin sees its return as possibly null;
                    // this branch reports that case as its own error.
                    if (connection == null)
                        Result.Failure(Error.DownloadConnectionIsNull.create(url.toString()))
                    else {
                        // The connect attempt gives up after 5000 ms, five seconds. Caching is
                        // enabled for this connection and also set as the default for connections
                        // created later.
                        connection.connectTimeout = 5000
                        connection.defaultUseCaches = true
                        connection.useCaches = true
                        val connectError = try {
                            connection.connect()
                            null
                        } catch(e: IOException) {
                            Error.DownloadFailed.create(url.toString(), e.localizedMessage ?: "")
                        }
                        if (connectError != null) Result.Failure(error = connectError)
                        else {
                            // Only HTTP connections have a status code; other URLConnection kinds
                            // skip the check with a null error. Any status other than exactly 200
                            // fails with that code, so 204 or 304 count as errors too.
                            val httpError = if (connection !is HttpURLConnection) null
                                else when (val responseCodeResult = try {
                                    Result.Success(connection.responseCode)
                                } catch(e: IOException) {
                                    Result.Failure(Error.DownloadFailed.create(url.toString(), e.localizedMessage ?: ""))
                                }) {
                                    is Result.Failure -> responseCodeResult.error
                                    is Result.Success -> {
                                        val code = responseCodeResult.value
                                        if (code != 200) Error.DownloadHTTPResponseNotOK.create(url.toString(), code)
                                        else null
                                    }
                                }
                            if (httpError != null) {
                                Result.Failure(error = httpError)
                            }
                            else {
                                when (val inputStreamResult = try {
                                    Result.Success(connection.inputStream)
                                } catch (e: IOException) {
                                    Result.Failure(Error.DownloadFailed.create(url.toString(), e.localizedMessage ?: ""))
                                }) {
                                    is Result.Failure -> Result.Failure(inputStreamResult.error)
                                    is Result.Success -> {
                                        val inputStream = inputStreamResult.value
                                        if (inputStream == null)
                                            Result.Failure(Error.DownloadInputStreamIsNull.create(url.toString()))
                                        else {
                                            val bis = BufferedInputStream(inputStream, 1024 * 4)
                                            val os = ByteArrayOutputStream()
                                            val buffer = ByteArray(1024 * 4)
                                            // readBytes starts at 0, so the first write copies
                                            // nothing. After that, each pass writes the chunk read
                                            // on the previous pass. The loop stops when read
                                            // returns -1 or throws. For example, reads of 4096,
                                            // 4096 and 1808 bytes are written on the next three
                                            // passes, for 10000 bytes in total.
                                            var readBytes = 0
                                            var readError: Error.DownloadFailed? = null
                                            while (readError == null && readBytes != -1) {
                                                os.write(buffer, 0, readBytes)
                                                try {
                                                    readBytes = bis.read(buffer)
                                                } catch (e: IOException) {
                                                    readError = Error.DownloadFailed.create(url.toString(), e.localizedMessage ?: "")
                                                }
                                            }
                                            val bodyResult: Result<ByteArray, Error>
                                            if (readError != null) bodyResult = Result.Failure(readError)
                                            else {
                                                // Closing a ByteArrayOutputStream keeps its
                                                // contents, so toByteArray still returns the body
                                                // afterwards.
                                                val closeError = try {
                                                    os.close()
                                                    null
                                                } catch (e: IOException) {
                                                    Error.DownloadFailed.create(url.toString(), e.localizedMessage ?: "")
                                                }
                                                bodyResult = if (closeError != null) Result.Failure(closeError)
                                                     else {
                                                         val data = os.toByteArray()
                                                         // An empty body counts as a failure, so a Success
                                                         // always holds at least one byte.
                                                         if (data.isNotEmpty()) Result.Success(data)
                                                         else Result.Failure(Error.DownloadNoData.create(url.toString()))
                                                     }
                                            }
                                            // Close errors on the input streams are ignored,
                                            // because the body has already been read or has
                                            // already failed. These closes run on both the
                                            // read-error path and the success path.
                                            try {
                                                bis.close()
                                            } catch(e: IOException) { }
                                            try {
                                                inputStream.close()
                                            } catch(e: IOException) { }
                                            bodyResult
                                        }
                                    }
                                }
                            }.also {
                                // also receives whatever the if expression produced, so the HTTP
                                // connection is disconnected after a status error as well as after
                                // a body read.
                                if (connection is HttpURLConnection) connection.disconnect()
                            }
                        }
                    }
                }
            }
        } catch(e: Throwable) {
            // Ends here anything the step-level IOException catches do not cover, such as a
            // runtime exception, so a result is still posted.
            Log.e("LorvemexSDK", "Unexpected error $e")
            Result.Failure(Error.Unexpected.create(e))
        }
        // The post happens on every path, success or failure.
        Lorvemex.mainHandler.post(ResultDelivery(completion, r))
    }

    /**
     * Holds a finished result and passes it to the completion when the handler runs it; it does no
     * work of its own.
     */
    class ResultDelivery(
        private val completion: Completion<Result<ByteArray, Error>>,
        private val result: Result<ByteArray, Error>
    ) : Runnable {
        override fun run() { completion.done(result) }
    }
}
