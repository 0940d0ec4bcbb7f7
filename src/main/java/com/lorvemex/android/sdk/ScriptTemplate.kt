package com.lorvemex.android.sdk

internal class ScriptTemplate(
    val text: String,
) {
    fun populate(config: ConfigToWebView): String {
        // The quoted placeholders, quotes included, are replaced, so the inserted values land in
        // the script unquoted.
        return this.text
            .replace("'\$lorvemex_si'",
                config.inAppInitSamplingRandom.value)
            .replace("'\$lorvemex_in'",
                config.inAppObservingRandom.value)
    }
}
