/*
 * Binds coupon records, each a map read through ApiKeys names, into full-width RecyclerView cards.
 * Each card shows the coupon's name, its validity range and an icon chosen by type. The mode given
 * to the constructor applies to the whole list and decides whether the button forwards the coupon
 * id to useListener or is greyed out as used or expired.
 */
package at.obvenor.lpay.coupon

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import at.obvenor.R
import at.obvenor.json.MapUtil
import at.obvenor.lpay.keys.ApiKeys
import at.obvenor.util.ImageUtils
import java.text.SimpleDateFormat
import java.util.Date

class CouponAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private val context: Context
    val dataList: List<Map<String, Any>>
    /**
     * 0 makes the button usable and 1 labels it used; any other value labels it expired.
     */
    private val mode: Int

    private val rechargeType = "RECHARGE"
    private val vipType = "VIP"
    private val itemWidth: Int

    constructor(context: Context, mode: Int, dataList: List<Map<String, Any>>) {
        this.context = context
        this.mode = mode
        this.dataList = dataList
        // The screen width is read once here and applied to every card in onBindViewHolder.
        itemWidth = ImageUtils.getScreenWidth(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_coupon_rv, null)
        return ItemHolder(view)
    }


    override fun getItemCount(): Int {
        return dataList.size
    }


    /**
     * May be null, and is checked on each click, so it can be set after binding.
     */
    var useListener: OnUseClickListener? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val params = holder.itemView.findViewById<ConstraintLayout>(R.id.root_cl).layoutParams
        params.width = itemWidth
        holder.itemView.findViewById<ConstraintLayout>(R.id.root_cl).layoutParams = params


        val couponName = MapUtil.getString(dataList[position], ApiKeys.couponNameKey, "")
        holder.itemView.findViewById<TextView>(R.id.coupon_type_tv).text = couponName

        // A missing start time or deadline falls back to the current time. Both dates use the
        // yyyy.MM.dd pattern and are joined with "-".
        val startTime = MapUtil.getDate(dataList[position], ApiKeys.startTimeKey, Date())
        val simpleDateFormat = SimpleDateFormat("yyyy.MM.dd")
        val startTimeS = simpleDateFormat.format(startTime)
        val endTime = MapUtil.getDate(dataList[position], ApiKeys.deadlineKey, Date())
        val endTimeS = simpleDateFormat.format(endTime)
        holder.itemView.findViewById<TextView>(R.id.useful_time_tv).text =
                context.getString(R.string.use_time) + startTimeS + "-" + endTimeS


        // A missing type counts as VIP, so only the exact value RECHARGE gets the top-up card
        // icon.
        if (MapUtil.getString(dataList[position], ApiKeys.typeKey, vipType) == rechargeType) {
            holder.itemView.findViewById<ImageView>(R.id.vip_iv).setImageResource(R.drawable.vouchers_top_upcard)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.vip_iv).setImageResource(R.drawable.vouchers_vip)
        }

        // Only mode 0 attaches a click listener; the other modes just change the button's text and
        // colour.
        if (mode == 0) {
            holder.itemView.findViewById<TextView>(R.id.to_use_tv).setOnClickListener {
                if (useListener != null) {
                    // A record without an id is passed on as -1.
                    val id = MapUtil.getInt(dataList[position], ApiKeys.idKey, -1)
                    useListener?.onClickUse(id)
                }
            }
        } else if (mode == 1) {
            holder.itemView.findViewById<TextView>(R.id.to_use_tv).setText(R.string.used)
            holder.itemView.findViewById<TextView>(R.id.to_use_tv).setTextColor(Color.rgb(230, 230, 230))
        } else {
            holder.itemView.findViewById<TextView>(R.id.to_use_tv).setText(R.string.expired)
            holder.itemView.findViewById<TextView>(R.id.to_use_tv).setTextColor(Color.rgb(230, 230, 230))
        }

    }


    interface OnUseClickListener {
        fun onClickUse(id: Int)
    }

    inner class ItemHolder : RecyclerView.ViewHolder {
        private var view: View

        constructor(view: View) : super(view) {
            this.view = view
        }
    }
}
