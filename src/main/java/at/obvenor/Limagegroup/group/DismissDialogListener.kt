/*
 * Dismisses the dialog whichever button is pressed; the empty-name prompt in the create screen
 * uses it.
 */
package at.obvenor.Limagegroup.group

import android.app.Dialog
import at.obvenor.LMyViewClass.MessageDialog

internal object DismissDialogListener : MessageDialog.OnDialogClickListener {
    override fun onClick(dialog: Dialog, confirm: Boolean) {
        if (confirm) {
            dialog.dismiss()
        } else {
            dialog.dismiss()
        }
    }
}
