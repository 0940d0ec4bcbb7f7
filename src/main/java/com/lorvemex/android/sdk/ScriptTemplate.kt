/*
 * Fills the template by replacing two single-quoted placeholder tokens, quotes included, with the
 * overrides JSON and the native interface script.
 */
package com.lorvemex.android.sdk

internal class ScriptTemplate(
    val text: String,
) {
    fun populate(config: ConfigToWebView): String {
        return this.text
            .replace("'\$lorvemex_si'",
                config.overrides.json)
            .replace("'\$lorvemex_in'",
                config.nativeInterface.script)
    }
}
