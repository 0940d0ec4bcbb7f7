/*
 * Wraps one BaseUrlLoadRequest, exposed read-only for use inside the module.
 */
package com.lorvemex.android.sdk.helpers

import com.lorvemex.android.sdk.BaseUrlLoadRequest

internal class WebViewHolder(val loadRequest: BaseUrlLoadRequest)
