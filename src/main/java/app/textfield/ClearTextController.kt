package app.textfield

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

/**
 * Clear control of a text field: its icon is shown only while the field holds text.
 */
class ClearTextController(@JvmField val editText: EditText?, private val icon: View) : TextWatcher {
    init {
        editText?.addTextChangedListener(this)
        refreshClearIcon()
    }

    fun refreshClearIcon() {
        icon.visibility = if (editText?.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun afterTextChanged(s: Editable?) = refreshClearIcon()

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
