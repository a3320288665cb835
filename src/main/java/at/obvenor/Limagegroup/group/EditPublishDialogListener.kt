/*
 * Handles the message dialog's buttons. Confirming cancels the dialog and opens the keyboard on
 * the title field of the activity held in activityRef, read at click time. Declining only
 * dismisses the dialog.
 */
package at.obvenor.Limagegroup.group

import android.app.Dialog
import android.widget.EditText

import at.obvenor.LMyViewClass.MessageDialog
import at.obvenor.Limagegroup.LEditComPublishActivity
import at.obvenor.R
import at.obvenor.Ufrend.UiTool

import kotlin.jvm.internal.Ref

class EditPublishDialogListener(private val activityRef: Ref.ObjectRef<LEditComPublishActivity>) : MessageDialog.OnDialogClickListener {
    override fun onClick(dialog: Dialog, confirmed: Boolean) {
        if (confirmed) {
            dialog.cancel()
            UiTool.showKeyboard(
                activityRef.element,
                activityRef.element.findViewById<EditText>(R.id.title_et)
            );
        } else {
            dialog.dismiss()
        }
    }
}
