/*
 * A two-case outcome type: Success carries a value and Failure carries an error. The map, flatMap
 * and mapFailure helpers transform one case and pass the other through. Because the type
 * parameters are covariant and Nothing fills the unused slot, the helpers can return an existing
 * Failure or Success as this without rebuilding it.
 */
package com.lorvemex.android.sdk

sealed class Result <out TypeContent, out TypeError> private constructor() {

    class Success<out TypeContent>(
        val value: TypeContent
    ): Result<TypeContent, Nothing>() {}

    class Failure<out TypeError>(
        val error: TypeError
    ): Result<Nothing, TypeError>() {}

    companion object
}

internal fun <T, E, U> Result<T, E>.map(transform: (T) -> U): Result<U, E> = when (this) {
    is Result.Success -> Result.Success(transform(value))
    is Result.Failure -> this
}

/**
 * transform runs only on a Success, so a chain of flatMap calls stops at the first Failure.
 */
internal fun <T, E, U> Result<T, E>.flatMap(transform: (T) -> Result<U, E>): Result<U, E> = when (this) {
    is Result.Success -> transform(value)
    is Result.Failure -> this
}

internal fun <T, E, F> Result<T, E>.mapFailure(transform: (E) -> F): Result<T, F> = when (this) {
    is Result.Success -> this
    is Result.Failure -> Result.Failure(transform(error))
}
