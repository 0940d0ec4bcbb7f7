package com.lorvemex.android.sdk

/**
 * Private constructor keeps Success and Failure the only cases, so a when over them needs no else
 * branch.
 */
internal sealed class Result <TypeContent, TypeError> private constructor() {

    class Success<TypeContent, TypeError>(
        val value: TypeContent
    ): Result<TypeContent, TypeError>() {}

    class Failure<TypeContent, TypeError>(
        val error: TypeError
    ): Result<TypeContent, TypeError>() {}

    companion object
}
