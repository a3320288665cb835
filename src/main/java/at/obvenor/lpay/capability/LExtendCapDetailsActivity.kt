/*
 * Shows the signed-in user's storage bills in a list. onCreate reads the user name from the
 * "at.obvenor" preferences and hands the request, the handler and two message codes to
 * executeHttpTask. The handler then reacts to the code it receives. On success it parses the JSON
 * body into maps, appends them to items, and attaches a fresh CapAdapter. On error it shows a
 * toast. CapAdapter reads each map through the StorageBillKeys field names.
 */
package at.obvenor.lpay.capability

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.obvenor.LCustomClass.ApiUrls
import at.obvenor.LCustomClass.ToastUtil
import at.obvenor.R
import at.obvenor.Ufrend.UBaseActivity
import at.obvenor.json.JsonParser
import at.obvenor.json.MapUtil
import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import java.text.SimpleDateFormat
import java.util.Date

class LExtendCapDetailsActivity : UBaseActivity(){
    /**
     * Holds one JSON object per bill. Success responses append to it and never replace it, so each
     * success adds its rows after any that are already there.
     */
    private val items =  ArrayList<Map<String, Any>>()

    /**
     * Message codes passed to executeHttpTask and compared against msg.what in handler, so they
     * must stay distinct.
     */
    private val errorWhat = 0
    private val successWhat = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extend_cap_details)

        // Field names and the path come through StorageBillKeys.keys, which gives read-only access
        // to the companion values.
        val url = ApiUrls.getFallbackUrl(StorageBillKeys.keys.billPath)

        val requestParams = com.loopj.android.http.RequestParams()
        val userName = getSharedPreferences("at.obvenor",
                Context.MODE_PRIVATE).getString("userName", "")
        requestParams.put(StorageBillKeys.keys.userNameKey, userName)
        // The page size of 1000000 is boxed as Any before it is put into the request.
        requestParams.put(StorageBillKeys.keys.pageSizeKey, 1000000 as Any)

        // The handler property is already set here, because property initializers run during
        // construction, before onCreate is called.
        executeHttpTask(url, requestParams, handler, successWhat, errorWhat)
    }

    fun onClick(view: View) {
        // Only the back_iv view is handled; clicks on any other view id are ignored.
        if(view.id == R.id.back_iv){
            onBackPressed()
        }
    }

    inner class CapAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(this@LExtendCapDetailsActivity).inflate(R.layout.item_extend_cap_details, null)
            return ItemViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ItemViewHolder
            var name = MapUtil.getString(items[position], StorageBillKeys.keys.productNameKey, "")
            holder.itemView.findViewById<TextView>(R.id.ex_cap_name_tv).text = name
            // The icon is chosen by comparing the product name with localized string resources.
            // For example, a name equal to R.string.extend_2x gets icon_capacity_2x, and any
            // unmatched or empty name gets the gray drawable.
            if (name == getString(R.string.extend_1x)) {
                holder.itemView.findViewById<ImageView>(R.id.image_iv).setImageResource(R.drawable.icon_capacity_1x)
            } else if (name == getString(R.string.extend_2x)) {
                holder.itemView.findViewById<ImageView>(R.id.image_iv).setImageResource(R.drawable.icon_capacity_2x)
            } else if (name == getString(R.string.extend_3x)) {
                holder.itemView.findViewById<ImageView>(R.id.image_iv).setImageResource(R.drawable.icon_capacity_3x)
            }else{
                holder.itemView.findViewById<ImageView>(R.id.image_iv).setImageResource(R.drawable.gray)
            }
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // A missing or unreadable date falls back to Date(), so the row shows the current time
            // instead of failing.
            val dateObj = MapUtil.getDate(items[position], StorageBillKeys.keys.startTimeKey, Date())

            holder.itemView.findViewById<TextView>(R.id.start_time_tv).text = "${getString(
                R.string.startTime)} ${simpleDateFormat.format(dateObj)}"

            val deadline = MapUtil.getDate(items[position], StorageBillKeys.keys.deadlineKey, Date())
            holder.itemView.findViewById<TextView>(R.id.dead_line_tv).text = "${getString(R.string.endTime)} ${simpleDateFormat.format(deadline)}"

            // Counts default to 0 and are joined to a unit string. For example, 5 pictures becomes
            // "5" followed by R.string.unit_pictures.
            val picCount = MapUtil.getInt(items[position], StorageBillKeys.keys.pictureCountKey, 0)
            holder.itemView.findViewById<TextView>(R.id.pic_count_tv).text = "$picCount${getString(R.string.unit_pictures)}"

            val videoCount = MapUtil.getInt(items[position], StorageBillKeys.keys.videoCountKey, 0)
            holder.itemView.findViewById<TextView>(R.id.video_count_tv).text = "$videoCount${getString(R.string.unit_times)}"

            val audioCount = MapUtil.getInt(items[position], StorageBillKeys.keys.recordCountKey, 0)
            holder.itemView.findViewById<TextView>(R.id.audio_count_tv).text = "$audioCount${getString(R.string.unit_hour)}"
        }

        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            if (msg.what == errorWhat) {
                ToastUtil.showToast(this@LExtendCapDetailsActivity, R.string.data_failed, Toast.LENGTH_SHORT)
            } else if (msg.what == successWhat) {
                // On success, msg.obj is expected to be the raw response String; any other type
                // would throw here.
                val responseString = msg.obj as String
                val jsonObject = JsonParser.toMapList<Map<String, Any>>(responseString, Gson())
                // An empty result adds nothing, but the adapter is still attached, so the list
                // simply shows no rows.
                if (jsonObject.size != 0) {
                    items.addAll(jsonObject)
                }

                findViewById<RecyclerView>(R.id.recycle_view).layoutManager = LinearLayoutManager(this@LExtendCapDetailsActivity)
                findViewById<RecyclerView>(R.id.recycle_view).adapter = CapAdapter()

            }
            // Returning false also lets Handler's own handleMessage run, which does nothing
            // because this Handler does not override it.
            return false
        }
    })
}
