package app.sms

/**
 * Error result carrying a message.
 *
 * @property message Error message.
 */
internal data class ErrorResult(
    val message: String
) : SmsResult() {
    /**
     * Prints as Error(message=...) instead of the generated ErrorResult(message=...) form.
     */
    override fun toString(): String = "Error(message=$message)"
}
