package app.textfield

/**
 * Submit control of a form: performAction runs the form's action.
 */
class ActionController(private val action: () -> Unit) {
    fun performAction() = action()
}
