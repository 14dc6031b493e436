package app.sms

/**
 * Why a send failed; RetryingMessageSender decides retries by it and the name is the report's code.
 */
enum class SendError {
    PERMISSION_DENIED,
    PHONE_PERMISSION_DENIED,
    NETWORK_ERROR,
    NETWORK_TIMEOUT,
    SERVER_ERROR,
    SERVICE_UNAVAILABLE,
    SIM_NOT_READY,
    SIM_ABSENT,
    SIM_LOCKED,
    RADIO_OFF,
    INVALID_DESTINATION,
    MESSAGE_TOO_LONG,
    EMPTY_MESSAGE,
    QUEUE_FULL,
    SMS_RESULT_ERROR_GENERIC_FAILURE,
    SMS_RESULT_ERROR_NO_SERVICE,
    UNKNOWN_ERROR
}
