package app.textfield

import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.TextView
import dev.torlenor.smsgateway.R

/**
 * Mask toggle of a password field: its icon names what a click does, "Show" while the field is
 * masked and "Hide" while it is not.
 */
class PasswordToggleController(@JvmField val editText: EditText?, private val icon: TextView) {
    init {
        refreshToggleIcon()
    }

    fun refreshToggleIcon() {
        val masked = editText?.transformationMethod is PasswordTransformationMethod
        icon.setText(if (masked) R.string.password_show else R.string.password_hide)
    }
}
