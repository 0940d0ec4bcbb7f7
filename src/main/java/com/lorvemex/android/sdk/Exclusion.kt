package com.lorvemex.android.sdk

import java.util.regex.Pattern
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * The container of the URL exclusion types.
 */
internal class Exclusion {
    /**
     * The enum reflecting the action policy.
     */
    @Serializable
    internal enum class Policy {
        /**
         * The SerialName strings are the encoded values; changing them breaks decoding of existing
         * data, while the constant names can change freely.
         */
        @SerialName("allow<-exclude<-include") AllowExcludeInclude,
        @SerialName("disallow<-include<-exclude") DisallowIncludeExclude;
    }
    /**
     * The entity representing the URL exclusion mechanism.
     * @param urlRegexes: the list of objects wrapping the [Pattern].
     */
    @Serializable
    internal class EnvironmentMatching(val urlRegexes: List<URLRegex>) {
        companion object {
            /**
             * One shared instance; its empty list makes matches() return false for every URL.
             */
            private val emptyMatching = EnvironmentMatching(emptyList())

            @Suppress("UNUSED")
            internal fun empty(): EnvironmentMatching = emptyMatching
        }

        /**
         * The entity representing the [String]-dependent match test.
         * @param regex the actual [Pattern] instance.
         */
        @Serializable(with = Codecs.UrlRegexEncoder::class)
        internal class URLRegex(val regex: Pattern) {
            /**
             * find() accepts a match anywhere in the string, so unanchored patterns also match
             * substrings of a URL.
             */
            fun matches(string: String): Boolean = regex.matcher(string).find()
        }

        /**
         * The [String]?-based test which returns `true` if the URL argument is not null and is
         * matching against any of the regex from the regexes list. Otherwise, `false` is returned.
         * @param url the optional URL string argument.
         * @return `true` if the URL is not null and matches some regex from the list.
         */
        fun matches(url: String?): Boolean =
            url?.let { urlRegexes.any { r -> r.matches(it) } } ?: false
    }
}
