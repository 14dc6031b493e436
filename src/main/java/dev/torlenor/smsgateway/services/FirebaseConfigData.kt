/*
 * Firebase settings: app id, API key, project id, sender id.
 */
package dev.torlenor.smsgateway.services

data class FirebaseConfigData(
    val app_id: String,
    val api_key: String,
    val project_id: String,
    val sender_id: String
)
