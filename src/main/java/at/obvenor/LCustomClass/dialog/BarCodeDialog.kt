/*
 * Shows a non-cancelable-by-outside-touch dialog confirming that goods were added. It renders the
 * barcode image from barCode and codeType through GoodsImageLoader, shows the raw code as text,
 * and shows a message that names groupName when one is given. Taps on submit report true and taps
 * on cancel report false through clickListener. Neither button dismisses the dialog here, so the
 * listener decides when to close it.
 */
package at.obvenor.LCustomClass.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import at.obvenor.R
import at.obvenor.util.GoodsImageLoader

class BarCodeDialog(context: Context, themeResId: Int, private val barCode: String,private val codeType: String
                    ,private val groupName: String) :
    Dialog(context, themeResId) {

    /**
     * When this is null, button taps do nothing and the dialog stays open.
     */
    var clickListener: ButtonClickListener? = null

    interface ButtonClickListener {
        fun onClick(dialog: Dialog, confirmed: Boolean)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_bar_code_layout)
        setCanceledOnTouchOutside(false)

        GoodsImageLoader.getInstance(context).display(findViewById<ImageView>(R.id.code_iv),barCode,
            codeType,R.color.gray,200,200)
        findViewById<TextView>(R.id.code_tv).text = barCode

        // An empty group name joins the two strings directly. Otherwise the name sits between them
        // in 《》 brackets, e.g. group "Shoes" gives add_goods_ok + "《Shoes》" + ok.
        if (TextUtils.isEmpty(groupName)){
            findViewById<TextView>(R.id.content).text = (context.getString(R.string.add_goods_ok) + context.getString(R.string.ok))
        }else{
            findViewById<TextView>(R.id.content).text = (context.getString(R.string.add_goods_ok) + "《" + groupName+"》" + context.getString(R.string.ok))
        }

        findViewById<TextView>(R.id.submit).text = context.getText(R.string.add_goods_submit)
        findViewById<TextView>(R.id.submit).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {

                clickListener?.onClick(this@BarCodeDialog,true)
            }

        })
        findViewById<TextView>(R.id.cancel).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                clickListener?.onClick(this@BarCodeDialog,false)
            }

        })

    }

}
