/*
 * Function object mapping an SmsSegment to its body text, usable as (SmsSegment) -> String.
 */
package app.sms

internal object SegmentBodyGetter : Function1<SmsSegment, String> {
    override fun invoke(smsSegment: SmsSegment): String {
        return smsSegment.body
    }
}
