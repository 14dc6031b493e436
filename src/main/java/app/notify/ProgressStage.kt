package app.notify

/**
 * Stage of a queue run; SmsNotifier picks a notification's title and text by it.
 */
enum class ProgressStage { PREPARING, LOADING, SENDING, PROCESSING, WAITING, USER_INTERACTION, COMPLETED }
