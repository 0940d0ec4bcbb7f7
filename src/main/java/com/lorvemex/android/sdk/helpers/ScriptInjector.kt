package com.lorvemex.android.sdk.helpers

class ScriptInjector(private val jsString: String) {

    //  - Note: It will add `jsString` right after the `<head>`
    //  tag, but if `<head>` doesn't exist then it try to add it to `<html>` tag.
    //  If it doesn't exist it will try to add it before the `<script>` tag, but if all of these
    //  are absent then it will add it to the beginning of the document.
    fun injectScript(htmlString: String): String {
        var result = htmlString

        // An empty script leaves the input unchanged.
        if (jsString.isNotEmpty()) {
            val headString = "<head>"
            val htmlString = "<html>"
            val scriptTagString = "<script>"

            // Only the exact lowercase, attribute-free tags match. A tag such as `<head
            // lang="en">` is not found.
            val headStringIndex = result.indexOf(headString)

            val indexOfInjection = when {
                // The script goes right after the first `<head>`. If the html is "<head></head>",
                // it is inserted at index 6.
                headStringIndex != -1 -> { headStringIndex + headString.length }
                result.contains(htmlString) -> { result.indexOf(htmlString) + htmlString.length }
                // This inserts before the `<script>` tag itself, so the injected script runs
                // first.
                result.contains(scriptTagString) -> { result.indexOf(scriptTagString) }
                else -> 0
            }

            val stringSize = result.length
            val stringBeforeInjection = result.substring(0, indexOfInjection)
            val stringAfterInjection = result.substring(indexOfInjection, stringSize)

            // The script is wrapped in its own `<script>` block, with newlines around each part.
            result = stringBeforeInjection + "\n" + "<script>" + "\n" +
                    jsString + "\n" + "</script>" + "\n" +
                    stringAfterInjection
        }

        return result
    }
}
