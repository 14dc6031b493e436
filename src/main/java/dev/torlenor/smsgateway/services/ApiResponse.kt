/*
 * Generic reply pairing a numeric status and message with typed data.
 */
package dev.torlenor.smsgateway.services

data class ApiResponse<T>(val status: Int, val message: String, val data: T)
