/*
 * A marker annotation that is kept in compiled classes but is not visible to runtime reflection.
 */
package com.lorvemex.android.sdk

@Retention(AnnotationRetention.BINARY)
annotation class LorvemexAPI(
)
