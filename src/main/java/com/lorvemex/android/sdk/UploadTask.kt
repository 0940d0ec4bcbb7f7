/*
 * Sends a byte body as an HTTP POST. run() goes through the steps in a fixed order: open the
 * connection, configure it, set the method, connect, get the output stream, write, flush, close,
 * then fetch the response stream. The first step that fails decides the result, and the steps
 * after it are skipped. Any throwable not handled by those steps becomes an Unexpected error. The
 * chosen Result is then wrapped in an UploadResultPoster.
 */
package com.lorvemex.android.sdk

import android.util.Log
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLConnection

// Posts the body to the URL and reports the outcome through the main handler.
internal class UploadTask(
        val url: URL,
        val body: ByteArray,
        val completion: Completion<Result<kotlin.Unit, Error>>
): Runnable {
    override fun run() {
        // The inner handlers catch only IOException and ProtocolException. Anything else, such as
        // a RuntimeException, falls through to the outer catch.
        val result: Result<Unit, Error> = try {
            val connectionResult: Result<URLConnection?, Error> = try {
                Result.Success(url.openConnection())
            }
            catch(e: IOException) {
                // A null localized message becomes an empty string, so the error always has a
                // detail text.
                Result.Failure(Error.UploadFailed.create(url.toString(), e.localizedMessage ?: ""))
            }

            when(connectionResult) {
                is Result.Success -> {
                    val connection = connectionResult.value
                    // openConnection's declared result may be null, and a null gets its own error
                    // kind before any type check.
                    if(connection == null) {
                        Result.Failure(Error.UploadConnectionIsNull.create(url.toString()))
                    }
                    else if(connection is HttpURLConnection) {
                        // 5000 ms limits only how long establishing the connection may take; no
                        // read timeout is set here.
                        connection.connectTimeout = 5000
                        // defaultUseCaches sets the default for URLConnections created later,
                        // while the next line turns caching off for this connection.
                        connection.defaultUseCaches = false
                        connection.useCaches = false
                        // doOutput must be true before connecting, or a request body cannot be
                        // written.
                        connection.doOutput = true
                        // The body bytes are sent exactly as given; this header only declares them
                        // as UTF-8 text.
                        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")

                        val methodError: Error.UploadFailed? = try {
                            // The method has to be set before connect(), because HttpURLConnection
                            // will not change it once connected.
                            connection.requestMethod = "POST"
                            null
                        }
                        catch(e: ProtocolException) {
                            Error.UploadFailed.create(url.toString(), e.localizedMessage ?: "")
                        }

                        // A failed method change skips connect and everything after it.
                        val httpResult: Result<Unit, Error> = if (methodError != null) {
                            Result.Failure(methodError)
                        }
                        else {
                            val connectError = try {
                                connection.connect()
                                null
                            }
                            catch(e: IOException) {
                                Error.UploadFailed.create(url.toString(), e.localizedMessage ?: "")
                            }

                            if (connectError != null) {
                                Result.Failure(connectError)
                            }
                            else {
                                // Getting outputStream can throw an IOException, for example if
                                // the connection was dropped; that becomes UploadFailed.
                                val outputStreamResult: Result<OutputStream?, Error> = try {
                                    Result.Success(connection.outputStream)
                                }
                                catch(e: IOException) {
                                    Result.Failure(Error.UploadFailed.create(url.toString(), e.localizedMessage ?: ""))
                                }

                                when(outputStreamResult) {
                                    is Result.Success -> {
                                        val os = outputStreamResult.value
                                        if(os == null) {
                                            Result.Failure(Error.UploadOutputStreamIsNull.create(url.toString()))
                                        }
                                        else {
                                            // Closing bos also flushes and closes os. os is closed
                                            // again further down so that it is released even when
                                            // write or flush fails.
                                            val bos = BufferedOutputStream(os)

                                            val writeError = try {
                                                bos.write(body)
                                                null
                                            }
                                            catch (e: IOException) {
                                                Error.UploadFailed.create(url.toString(), e.localizedMessage ?: "")
                                            }

                                            // A failed write skips flush, close and the response
                                            // read.
                                            if (writeError != null) {
                                                Result.Failure(writeError)
                                            }
                                            else {
                                                // flush pushes the buffered body into os before the
                                                // stream is closed.
                                                val flushError = try {
                                                    bos.flush()
                                                    null
                                                }
                                                catch (e: IOException) {
                                                    Error.UploadFailed.create(url.toString(), e.localizedMessage ?: "")
                                                }

                                                val writeResult: Result<Unit, Error> = if (flushError != null) {
                                                    Result.Failure(flushError)
                                                }
                                                else {
                                                    val closeError = try {
                                                        bos.close()
                                                        null
                                                    }
                                                    catch (e: IOException) {
                                                        Error.UploadFailed.create(url.toString(), e.localizedMessage ?: "")
                                                    }

                                                    if (closeError != null) {
                                                        Result.Failure(closeError)
                                                    }
                                                    else {
                                                        val inputStreamResult: Result<InputStream?, Error> = try {
                                                            // Reading inputStream makes HttpURLConnection read
                                                            // the response. An error status such as 404 throws
                                                            // an IOException here (a FileNotFoundException), so
                                                            // the upload is reported as UploadFailed.
                                                            Result.Success(connection.inputStream)
                                                        }
                                                        catch(e: IOException) {
                                                            Result.Failure(Error.UploadFailed.create(url.toString(), e.localizedMessage ?: ""))
                                                        }

                                                        when(inputStreamResult) {
                                                            is Result.Success -> {
                                                                val stream =  inputStreamResult.value
                                                                if(stream == null) {
                                                                    Result.Failure(Error.UploadInputStreamIsNull.create(url.toString()))
                                                                }
                                                                else {
                                                                    // The response body is never read. Success means
                                                                    // only that the response stream could be opened, and
                                                                    // an error while closing it is ignored.
                                                                    try {
                                                                        stream.close()
                                                                    } catch (e: IOException) {
                                                                    }

                                                                    Result.Success(Unit)
                                                                }
                                                            }

                                                            is Result.Failure -> { Result.Failure(inputStreamResult.error) }
                                                        }
                                                    }
                                                }

                                                try {
                                                    // An error when closing os here is ignored, so
                                                    // writeResult keeps the outcome of the earlier
                                                    // steps.
                                                    os.close()
                                                } catch (e: IOException) {
                                                }

                                                writeResult
                                            }
                                        }
                                    }

                                    is Result.Failure ->  {
                                        Result.Failure(outputStreamResult.error)
                                    }
                                }
                            }
                        }

                        // disconnect runs after every result of the HTTP branch, successful or
                        // failed, before that result is returned.
                        connection.disconnect()
                        httpResult
                    }
                    else {
                        // A URL whose scheme gives a connection that is not an HttpURLConnection,
                        // for example a file: URL, is refused. The error records the connection's
                        // class.
                        Result.Failure(Error.UploadConnectionUnexpectedType.create(
                            connectionClass = connection::class.java,
                            urlString = url.toString()
                        ))
                    }
                }
                is Result.Failure -> { Result.Failure(connectionResult.error) }
            }
        }
        catch (t: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error $t")
            Result.Failure(Error.Unexpected.create(t))
        }

        // The completion runs on the thread of Lorvemex.mainHandler, not on the thread that ran
        // the upload.
        Lorvemex.mainHandler.post(
            UploadResultPoster(
                completion,
                result
            )
        )
    }
}
