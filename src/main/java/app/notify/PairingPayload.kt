/*
 * Groups a site URL and a token into one value, compared field by field.
 */
package app.notify

data class PairingPayload(val siteUrl: String, val token: String)
