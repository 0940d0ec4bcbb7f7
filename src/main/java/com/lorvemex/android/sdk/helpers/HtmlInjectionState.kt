/*
 * Pairs an optional ad environment with the result of building a ScriptInjector, which may be an
 * Error.
 */
package com.lorvemex.android.sdk.helpers

import com.lorvemex.android.sdk.AdEnvironment
import com.lorvemex.android.sdk.Error
import com.lorvemex.android.sdk.Result

internal class HtmlInjectionState(
    val adEnvironment: AdEnvironment?,
    val htmlInjectionResult: Result<ScriptInjector, Error>
)
