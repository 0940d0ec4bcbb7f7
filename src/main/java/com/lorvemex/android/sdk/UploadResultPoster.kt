/*
 * Hands a finished upload result to its completion; UploadTask posts it to the main handler.
 */
package com.lorvemex.android.sdk

internal class UploadResultPoster(
        val completion: Completion<Result<Unit, Error>>,
        val result: Result<Unit, Error>
): Runnable {
    override fun run() {
        completion.done(result)
    }
}
