/*
 * Confirm listener that closes the dialog whether or not the user confirmed.
 */
package at.obvenor.Limagegroup.cloud

import android.app.Dialog

import at.obvenor.LMyViewClass.LoadingDialog

internal class DismissDialogListener internal constructor() : LoadingDialog.OnConfirmListener {
	override fun onClick(dialog: Dialog?, confirmed: Boolean) {
		dialog!!.dismiss()
	}
}
