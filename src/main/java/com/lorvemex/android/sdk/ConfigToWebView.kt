/*
 * Bundles the two things the webview receives: the in-app config overrides and the script that
 * bridges webview calls to native handlers. Overrides.fromConfig copies its arguments into the
 * private Fields class and serializes it to a JSON string with Codecs.json. It converts that
 * string to UTF-8 bytes and back to text, and returns a Result carrying either a new Overrides or
 * a wrapped error. Because both constructors are private, code outside the class builds instances
 * only through Factory.create and the Overrides companion.
 */
package com.lorvemex.android.sdk

import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.StringFormat
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

/**
 * Configuration handed to the webview: the in-app config overrides and the native interface script.
 */
internal class ConfigToWebView private constructor(val overrides: Overrides, val nativeInterface: NativeInterface) {
	/// Script exposing the native message handlers to the webview.
	class NativeInterface(val script: String) {
		/**
		 * Every call goes through the object named by WebView_Hooks.PrefixProvider.prefix, so the prefix is
		 * fixed once and stays the same for the life of DEFAULT.
		 */
		companion object {
			/**
			 * The template is a JavaScript object literal, not JSON, because its values are
			 * functions. Each of the four entries forwards its single argument unchanged to the
			 * method of the same name on the prefix object.
			 */
			val DEFAULT = NativeInterface(
				"""
	{
		"interface_toNative": {
			"postDebugMessage": function(str) {${WebView_Hooks.PrefixProvider.prefix}.postDebugMessage(str);},
			"postWerrorMessage": function(payload) {${WebView_Hooks.PrefixProvider.prefix}.postWerrorMessage(payload);},
			"postOneOffScanResultMessage": function(payload) {${WebView_Hooks.PrefixProvider.prefix}.postOneOffScanResultMessage(payload);},
			"postDetectionMessage": function(payload) {${WebView_Hooks.PrefixProvider.prefix}.postDetectionMessage(payload);}
		}
	}
"""
			)
		}
	}

	/// The in-app config overrides, held as an encoded JSON string.
	@Serializable
	class Overrides private constructor(@SerialName("string") val json: String) {
		/**
		 * Compares the encoded text, so two overrides built from equal members match only if the
		 * encoder wrote identical strings. Overrides does not override equals, so == compares
		 * references instead.
		 */
		fun sameAs(other: Overrides) = this.json == other.json

		companion object {
			/**
			 * Holds the literal text null, which is the JSON null value, and stands for "no
			 * overrides".
			 */
			val JSON_NULL = Overrides("null")
			/**
			 * Returns the same shared JSON_NULL instance on every call, so two empty overrides
			 * always pass sameAs.
			 */
			fun empty() = JSON_NULL

			/// Encodes the given config members to JSON and wraps the result as `Overrides`.
			fun fromConfig(
				propertyId: PropertyId,
				metricsServer: URL,
				adProviders: JsonElement?,
				adReporterEnabled: JsonElement?,
				debugIdInapp: UInt,
				debugEnabled: JsonElement?,
				debugForceBlockOnLoad: JsonElement?,
				enabled: JsonElement?,
				errorsTagsToReport: JsonElement?,
				exclusionScanningRules: JsonElement?,
				malwarePassbackVariables: JsonElement?,
				malwareScanningRules: JsonElement?,
				mraidAutoCloseInterstitials: JsonElement?,
				samplingCreativeRate: JsonElement?,
				scanningEnabled: JsonElement?
			) = run {
				// debugPropertyIdAllowTestAccount and debugForceBlockImmediate are not passed
				// here, so they keep their null defaults.
				val fields = Fields(
					propertyId = propertyId,
					metricsServer = metricsServer,
					adProviders = adProviders,
					adReporterEnabled = adReporterEnabled,
					debugIdInapp = debugIdInapp,
					debugEnabled = debugEnabled,
					debugForceBlockOnLoad = debugForceBlockOnLoad,
					enabled = enabled,
					errorsTagsToReport = errorsTagsToReport,
					exclusionScanningRules = exclusionScanningRules,
					malwarePassbackVariables = malwarePassbackVariables,
					malwareScanningRules = malwareScanningRules,
					mraidAutoCloseInterstitials = mraidAutoCloseInterstitials,
					samplingCreativeRate = samplingCreativeRate,
					scanningEnabled = scanningEnabled,
				)
				// Yields a Result of UTF-8 bytes. A failure can come from the Failure branch of
				// encodeStringToUtf8 or from one of the two catch clauses below.
				val encoded = try {
					val format: StringFormat = Codecs.json
					// Fields is serialized with the serializer from Codecs.json's own module, so
					// the custom PropertyId and URL serializers registered there apply. The JSON
					// string is then turned into UTF-8 bytes.
					when (val jsonBytes = Codecs.ResultCodecs.encodeStringToUtf8(format.encodeToString(format.serializersModule.serializer<Fields>(), fields))) {
						is Result.Success -> Result.Success(jsonBytes.value)
						is Result.Failure -> Result.Failure(Error.ParserEncodingJSONData.create(jsonBytes.error))
					}
				} catch (e: Error) {
					// An Error is caught before the general Throwable so that it is kept whole as
					// the cause. Any other throwable keeps only its message, which becomes an
					// empty string when the message is null.
					Result.Failure(Error.ParserEncodingJSONData.create(e))
				} catch (e: Throwable) {
					Result.Failure(Error.ParserEncodingJSONDataException.create(e.message ?: ""))
				}
				// On success the bytes are turned back into a string and stored as the Overrides
				// json. A failure from either the encoding or the decoding step is wrapped in
				// ConfigInWebViewGeneratingFailed, so callers always see that error as the
				// outermost one.
				when (encoded) {
					is Result.Success -> when (val decoded = Codecs.ResultCodecs.utf8StringOrBase64String(encoded.value)) {
						is Result.Success -> Result.Success(Overrides(json = decoded.value))
						is Result.Failure -> Result.Failure(Error.ConfigInWebViewGeneratingFailed.create(decoded.error))
					}
					is Result.Failure -> Result.Failure(Error.ConfigInWebViewGeneratingFailed.create(encoded.error))
				}
			}
		}

		/// The in-app config members serialized into the overrides.
		@Serializable
		private class Fields(
			@SerialName("debug_propertyId_allowTestAccount") val debugPropertyIdAllowTestAccount: Boolean? = null,
			@SerialName("propertyId") @Serializable(Codecs.PropertyIdEncoder::class) val propertyId: PropertyId,
			@SerialName("metricsServer") @Serializable(Codecs.UrlCodec::class) val metricsServer: URL,
			@SerialName("adProviders") val adProviders: kotlinx.serialization.json.JsonElement? = null,
			@SerialName("adReporter_enabled") val adReporterEnabled: kotlinx.serialization.json.JsonElement? = null,
			@SerialName("debug_id_inapp") val debugIdInapp: UInt,
			@SerialName("debug_enabled") val debugEnabled: kotlinx.serialization.json.JsonElement? = null,
			@SerialName("debug_forceBlock_immediate") val debugForceBlockImmediate: kotlinx.serialization.json.JsonElement? = null,
			@SerialName("debug_forceBlock_onLoad") val debugForceBlockOnLoad: kotlinx.serialization.json.JsonElement? = null,
			@SerialName("enabled") val enabled: kotlinx.serialization.json.JsonElement? = null,
			@SerialName("errors_tagsToReport") val errorsTagsToReport: kotlinx.serialization.json.JsonElement? = null,
			@SerialName("exclusion_scanning_rules") val exclusionScanningRules: kotlinx.serialization.json.JsonElement? = null,
			@SerialName("malware_passback_variables") val malwarePassbackVariables: kotlinx.serialization.json.JsonElement? = null,
			@SerialName("malware_scanning_rules") val malwareScanningRules: kotlinx.serialization.json.JsonElement? = null,
			@SerialName("mraid_autoCloseInterstitials") val mraidAutoCloseInterstitials: kotlinx.serialization.json.JsonElement? = null,
			@SerialName("sampling_creative_rate") val samplingCreativeRate: kotlinx.serialization.json.JsonElement? = null,
			@SerialName("scanning_enabled") val scanningEnabled: kotlinx.serialization.json.JsonElement? = null,
		)
	}

	/**
	 * Because the constructor is private, this is the only path shown for building a
	 * ConfigToWebView. The overrides and script are stored exactly as given.
	 */
	object Factory {
		fun create(fromInApp: Overrides, nativeInterface: NativeInterface) =
			ConfigToWebView(fromInApp, nativeInterface)
	}
}
