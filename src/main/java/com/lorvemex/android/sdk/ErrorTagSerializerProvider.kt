/*
 * Supplies the generated serializer of Error.Tag through a no-argument function object.
 */
package com.lorvemex.android.sdk

import kotlinx.serialization.KSerializer

/**
 * Provides the serializer of [Error.Tag].
 */
internal object ErrorTagSerializerProvider : () -> KSerializer<Error.Tag> {
  override fun invoke(): KSerializer<Error.Tag> {
    return Error.Tag.serializer()
  }
}
