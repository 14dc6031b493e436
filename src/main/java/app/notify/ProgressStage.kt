package app.notify

/**
 * Stage of a queue run; SmsNotifier picks titles and texts by ordinal, so the order is fixed.
 */
enum class ProgressStage { PREPARING, LOADING, SENDING, PROCESSING, WAITING, USER_INTERACTION, COMPLETED }
