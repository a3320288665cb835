/*
 * Binds a list of string-keyed maps to image cards. Each card shows a 280×210 thumbnail loaded by
 * ImageLoader2, the creator with an optional nickname, the shoot time, the title with an optional
 * subtitle, and a location block when a description exists. Every value is read with toString, so
 * a missing key produces the text "null" rather than an empty string. ImageViewHolder keeps no
 * view references, so each bind looks its views up with findViewById. Item taps go to listener
 * with the bound position.
 */
package at.obvenor.Limagegroup.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.obvenor.LMyViewClass.RoundAngleImageView
import at.obvenor.R
import at.obvenor.util.ImageLoader2
import at.obvenor.util.ImageUtils

class ImageGroupAdapter(private val context: Context, private val dataList: List<Map<String, Any>>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var scale = ImageUtils.getDensity(context)
    var listener: ItemClickListener? = null

    interface ItemClickListener {
        fun itemClick(position: Int)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(imageViewHoder: RecyclerView.ViewHolder, position: Int) {

        // The view is inflated without a parent and so has no layout params. Setting them here
        // makes the card fill the row width.
        var params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        imageViewHoder.itemView.layoutParams = params


        val fileName = dataList[position]["fileName"].toString()

        var imageLoader = ImageLoader2.getInstance(context)
        imageLoader.display(
            imageViewHoder.itemView.findViewById<RoundAngleImageView>(R.id.image_view),
            fileName,
            R.color.gray,
            280,
            210
        )
        // A missing nickname becomes "null", which is not empty, so it would show as
        // "null(creator)".
        var creator = dataList[position]["creator"].toString()
        var nickname = dataList[position]["nickname"].toString()
        if (!TextUtils.isEmpty(nickname)){
            imageViewHoder.itemView.findViewById<TextView>(R.id.creator_tv).text = (nickname+"("+creator+")")
        }else{
            imageViewHoder.itemView.findViewById<TextView>(R.id.creator_tv).text = (creator)
        }
        var shootTime = dataList[position]["shootTime"].toString()
        imageViewHoder.itemView.findViewById<TextView>(R.id.create_time_tv).text = shootTime

        var title = dataList[position]["title"].toString()
        var subTitle = dataList[position]["subTitle"].toString()
        // Any of these markers anywhere in the title drops its last two characters, e.g. "Door?P"
        // becomes "Door".
        if (title.contains("?P") || title.contains("?V") || title.contains("?A")){
            title = title.substring(0,title.length-2)
        }
        if (TextUtils.isEmpty(subTitle)){
            imageViewHoder.itemView.findViewById<TextView>(R.id.title_tv).text = title
        }else{
            imageViewHoder.itemView.findViewById<TextView>(R.id.title_tv).text = title+"["+subTitle+"]"
        }
        // Both location views are hidden first because a recycled view may still show the previous
        // item's location.
        imageViewHoder.itemView.findViewById<TextView>(R.id.location).visibility = View.GONE
        imageViewHoder.itemView.findViewById<TextView>(R.id.location_tv).visibility = View.GONE
        if (dataList[position]["positionDescription"] != null) {
            val positionDescription = dataList[position]["positionDescription"].toString()
            if (!TextUtils.isEmpty(positionDescription)) {
                // The coordinates are inserted as they are, so missing values print as "null".
                val latitude = dataList[position]["latitude"]
                val longitude = dataList[position]["longitude"]
                imageViewHoder.itemView.findViewById<TextView>(R.id.location_tv).text =
                    context.getString(R.string.latitude) + latitude + "," + context.getString(
                        R.string.longitude
                    ) + longitude + "\n" + positionDescription
                imageViewHoder.itemView.findViewById<TextView>(R.id.location).visibility = View.VISIBLE
                imageViewHoder.itemView.findViewById<TextView>(R.id.location_tv).visibility = View.VISIBLE
            }
        }

        imageViewHoder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // This reports the position captured at bind time, not the holder's current
                // adapter position.
                listener?.itemClick(position)
            }

        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A null root means the XML root's layout params are dropped, which is why
        // onBindViewHolder sets them.
        val view = LayoutInflater.from(context).inflate(R.layout.item_image_group, null)
        return ImageViewHolder(view)
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val holderView = itemView

    }
}
