/*
 * Converts a result whose failure holds a list of errors into the Unit result the wrapped
 * completion expects. The whole list is folded into a single Update error.
 */
package com.lorvemex.android.sdk

internal class UpdateErrorCompletion(
        val completion: Completion<Result<Unit, Error>>
): Completion<Any?> {
    override fun done(result: Any?) {
        val r = result as Result<*, List<Error>>
        when(r) {
            is Result.Success -> { completion.done(Result.Success(Unit)) }
            is Result.Failure -> {
                val error = Error.Update.create(r.error)
                completion.done(Result.Failure(error))
            }
        }
    }
}
