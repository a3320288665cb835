/*
 * Handles the buttons of the duplicate-name dialog. Confirm cancels the dialog and opens the
 * keyboard on the activity's title field so the user can change the name; the other button only
 * dismisses it.
 */
package at.obvenor.Limagegroup.group

import android.app.Dialog
import android.widget.EditText

import at.obvenor.LMyViewClass.MessageDialog
import at.obvenor.R
import at.obvenor.Ufrend.UiTool

internal class ConfirmTitleListener(private val mActivity: LCreateGroupInfo2Activity) :
    MessageDialog.OnDialogClickListener {
    override fun onClick(dialog: Dialog, confirm: Boolean) {
        if (confirm) {
            dialog.cancel()
            UiTool.showKeyboard(mActivity, mActivity.findViewById<EditText>(R.id.title_et))
        } else {
            dialog.dismiss()
        }
    }
}
