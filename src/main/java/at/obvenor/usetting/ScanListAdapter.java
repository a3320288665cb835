/*
 * RecyclerView adapter that shows a list of maps as cards, followed by one extra footer row that
 * reflects the loading state. The maps are read the way Gson yields them, so numbers arrive as
 * Double and are cast that way. getItemViewType marks position items.size() as the footer (type
 * 1), and onCreateViewHolder and ViewHolder pick the matching layout and views. Each card shows a
 * QR code (mode 0 or 1) or a first picture or creator head (mode 2), along with counts, time,
 * pinned and own flags, and an optional distance from the location given to setUserLocation.
 * Clicks, long clicks and footer retries go to listeners registered through the setters.
 */
package at.obvenor.usetting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.DateFormatter;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.LCustomClass.GeoDistance;
import at.obvenor.LMyViewClass.RoundAngleImageView;
import at.obvenor.R;
import at.obvenor.json.MapUtil;
import at.obvenor.display.DensityUtil;
import at.obvenor.util.ImageLoader;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageUtils;
import zxing.qrcode.QrCodeEncoder;

import com.google.gson.Gson;
import com.google.zxing.WriterException;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScanListAdapter extends RecyclerView.Adapter {


    private Context context;
    private List<Map> items;
    private int mode = 0;//0 and 1 show the QR code, 2 shows the first picture
    private String currentUserId = "";
    private float scale = 0;
    private boolean showDistance = false;
    private double userLatitude = 0;
    private double userLongitude = 0;


    /**
     * Footer state: 0 and 1 mean loading, 2 load complete, 3 no more, 4 failed. Only 4 makes a
     * footer click call retry; any other value leaves the footer as it was last bound.
     */
    private int loadState = 0;


    /**
     * Holds views for either row type, and the fields of the other type stay null, so binding code
     * may touch only the fields of its own type.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView user;

        TextView nick;
        TextView groupContent;
        RoundAngleImageView firstPic;
        CircleImageView userHead;
        TextView contentTime;
        TextView commentCount;
        TextView scanCount;
        TextView distance;
        TextView topFlag;
        TextView myFlag;

        ProgressBar loadingBar;
        TextView loadingText;
        View startLine;
        View endLine;

        //itemType 1 is the load-more footer, 0 a scan content item
        ViewHolder(View itemView, int itemType) {
            super(itemView);

            if (itemType == 0) {

                title = (TextView) itemView.findViewById(R.id.scanTitle_tv);
                user = (TextView) itemView.findViewById(R.id.scanUser_tv);
                groupContent = (TextView) itemView.findViewById(R.id.group_content_tv);
                firstPic = (RoundAngleImageView) itemView.findViewById(R.id.first_pic_riv);
                userHead = (CircleImageView) itemView.findViewById(R.id.user_head_iv);
                contentTime = (TextView) itemView.findViewById(R.id.scanContentTime_tv);
                commentCount = (TextView) itemView.findViewById(R.id.tv_comment_count);
                scanCount = (TextView) itemView.findViewById(R.id.scan_count_tv);
                distance = (TextView) itemView.findViewById(R.id.distance_tv);
                topFlag = (TextView) itemView.findViewById(R.id.top_flag_tv);
                myFlag = (TextView) itemView.findViewById(R.id.my_flag_tv);
                nick = itemView.findViewById(R.id.nick_tv);
            }
            else if (itemType == 1) {
                loadingBar = (ProgressBar) itemView.findViewById(R.id.pb_loading);
                loadingText = (TextView) itemView.findViewById(R.id.tv_loading);
                startLine = (View) itemView.findViewById(R.id.v_start_line);
                endLine = (View) itemView.findViewById(R.id.v_end_line);
            }

        }
    }

    private LongClickListener longClickListener;
    private ItemClickListener clickListener;
    private RetryListener retryListener;


    interface LongClickListener {
        boolean onLongClick(int index);
    }

    interface ItemClickListener {
        void onItemClick(int postion);
    }

    interface RetryListener {
        void retry();
    }

    /**
     * Sets the reference point for distances without rebinding, so distances already shown change
     * only when rows are bound again, for example after setMode.
     */
    public void setUserLocation(double lat, double lng)
    {
        userLatitude = lat;
        userLongitude = lng;
    }

    /**
     * The list is held by reference, so later changes by the caller appear once a notify call
     * rebinds the rows.
     */
    public ScanListAdapter(Context context, List<Map> arrayList, int mode, boolean showDistance, String currentUserId) {
        this.mode = mode;
        this.showDistance = showDistance;
        this.context = context;
        this.items = arrayList;
        this.currentUserId = currentUserId;
        scale = ImageUtils.getDensity(context);
    }

    public int getLoadState() {
        return loadState;
    }

    /**
     * Does not notify, so the footer shows the new state only after it is rebound, for example
     * with notifyItemChanged(items.size()).
     */
    public void setLoadState(int state) {
        loadState = state;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == items.size())
            //the row after the last item is the load-more footer
            return 1;
        else
            return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        int itemLayout = 0;

        // itemLayout mirrors viewType so that the holder looks up the views of the layout that was
        // inflated.
        if (viewType == 1) {
            itemLayout = 1;
            view = LayoutInflater.from(context).inflate(R.layout.item_scan_group_loading, parent, false);
        } else {
            itemLayout = 0;
            view = LayoutInflater.from(context).inflate(R.layout.item_scan_group_content, parent, false);
        }
        return new ViewHolder(view, itemLayout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        final View itemView = holder.itemView;
        String qr = null;
        int itemType = getItemViewType(position);

        if (itemType == 1) {
            switch (loadState) {
                case 0:
                case 1:
                    holder.loadingText.setText(context.getString(R.string.loading_please_wait));
                    holder.loadingBar.setVisibility(View.VISIBLE);
                    holder.endLine.setVisibility(View.GONE);
                    holder.startLine.setVisibility(View.GONE);
                    break;

                case 2:
                    holder.loadingText.setText(context.getString(R.string.scan_list_load_complete));
                    holder.loadingBar.setVisibility(View.GONE);
                    holder.endLine.setVisibility(View.VISIBLE);
                    holder.startLine.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    holder.loadingText.setText(context.getString(R.string.scan_list_no_more));
                    holder.loadingBar.setVisibility(View.GONE);
                    holder.endLine.setVisibility(View.VISIBLE);
                    holder.startLine.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    holder.loadingText.setText(context.getString(R.string.scan_list_load_failed));
                    holder.loadingBar.setVisibility(View.GONE);
                    holder.endLine.setVisibility(View.VISIBLE);
                    holder.startLine.setVisibility(View.VISIBLE);
                    break;
            }

            // Attached for every footer state, but onRetryClick acts only when loadState is 4.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onRetryClick(v);
                }
            });


        } else {

            // The position is captured at bind time, so after inserts or removes without a rebind
            // the listeners report the old index.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return onItemLongClick(position, v);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClicked(position, v);
                }
            });





            qr = MapUtil.getString(items.get(position), "qrContent", "");



            // commentCount arrives as a Double such as 12.0, whose text "12.0" is cut at the dot
            // to "12"; a missing value gives "null".
            String countText = String.valueOf(items.get(position).get("commentCount")).split("\\.")[0];
            holder.commentCount.setText(countText);


            // datetime holds JSON text for an object whose "time" field is epoch milliseconds,
            // which Gson parses as a Double. Any failure leaves timeText empty and is only logged.
            String timeText = "";
            try {
                Gson gson = new Gson();
                String dtStr = items.get(position).get("datetime").toString();
                Map mapDateTime = gson.fromJson(dtStr, Map.class);
                Date date = new Date(((Double) mapDateTime.get("time")).longValue());
                timeText = context.getString(R.string.scan_list_time_prefix) + DateFormatter.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            double flag = 0;
            // sortTopWeight must be present and a Double; any positive value shows the pinned
            // flag.
            flag = (Double) items.get(position).get("sortTopWeight");

            if (flag > 0){
                holder.topFlag.setVisibility(View.VISIBLE);
            }
            else
                holder.topFlag.setVisibility(View.GONE);



            // creator must be present; besides the own-entry flag it serves as the user id for the
            // head image and the friend lookups below.
            String creator = items.get(position).get("creator").toString();
            if (creator.equals(currentUserId)){
                holder.myFlag.setVisibility(View.VISIBLE);
            }
            else
                holder.myFlag.setVisibility(View.GONE);

            String groupContent = null;
            Object oGroupContent = items.get(position).get("groupContext");
            if (oGroupContent != null)
            {
                groupContent = oGroupContent.toString();
                holder.groupContent.setText(MessageCodec.urlDecode(groupContent));
            }
            else {
                // Cleared rather than skipped so a recycled holder does not keep the previous
                // row's content; scanCount below does the same.
                holder.groupContent.setText("");
            }

            Object scanCountObj = items.get(position).get("scanCount");
            if (scanCountObj != null) {
                // The Double is truncated for display, e.g. 37.0 becomes "37".
                double scanCount = (double) scanCountObj;
                holder.scanCount.setText(String.valueOf((int) scanCount));
            }
            else {
                holder.scanCount.setText("");
            }

            long lDistance = -1;
            String contentDistance = null;
            if (showDistance) {
                Object oLatitude = items.get(position).get("latitude");
                Object oLongitude = items.get(position).get("longitude");
                // Only latitude is checked for null, so longitude has to be present whenever
                // latitude is. calculateDistance takes longitude first, and formatDistance treats
                // its result as metres.
                if (oLatitude != null) {
                    double geoLatitude = (double) oLatitude;
                    double geoLongitude = (double) oLongitude;
                    lDistance = (long) GeoDistance.calculateDistance(geoLongitude, geoLatitude, userLongitude, userLatitude);
                    contentDistance = formatDistance(lDistance);
                    holder.distance.setText(contentDistance);
                    holder.distance.setVisibility(View.VISIBLE);
                }
                else {
                    holder.distance.setVisibility(View.GONE);
                }
            }
            else {
                holder.distance.setVisibility(View.GONE);
            }


            bindGroupName(holder.title, position);
            // Any mode other than 0, 1 or 2 leaves the picture, head, time and content views as
            // the holder last had them.
            holder.firstPic.setBackgroundColor(Color.TRANSPARENT);
            switch (mode)
            {
                case 0:
                case 1:
                    //qr code
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.firstPic.getLayoutParams();
                    rlp.width = DensityUtil.dpToPx(context, 70.0F);
                    rlp.height = DensityUtil.dpToPx(context, 70.0F);
                    holder.firstPic.setLayoutParams(rlp);
                    holder.firstPic.setVisibility(View.VISIBLE);
                    holder.userHead.setVisibility(View.GONE);
                    holder.firstPic.setType(1);
                    try {
                        Bitmap bmp = QrCodeEncoder.encodeQrBitmap(qr);
                        if (bmp != null) {
                            holder.firstPic.setImageBitmap(bmp);
                        }
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                    //add create datetime
                    holder.contentTime.setVisibility(View.VISIBLE);
                    holder.groupContent.setVisibility(View.INVISIBLE);
                    holder.contentTime.setText(timeText);
                    break;
                case 2:
                    //contentTime disappear
                    //first image
                    RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) holder.firstPic.getLayoutParams();
                    rlp2.width = DensityUtil.dpToPx(context, 93.0F);
                    rlp2.height = DensityUtil.dpToPx(context, 70.0F);
                    holder.firstPic.setLayoutParams(rlp2);

                    Object oFirstPic = items.get(position).get("firstPicture");

                    if (oFirstPic != null) {
                        holder.firstPic.setVisibility(View.VISIBLE);
                        holder.userHead.setVisibility(View.GONE);
                        holder.firstPic.setType(1);
                        String firstPicPath = oFirstPic.toString();
                        ImageLoader2.getInstance(context).display(holder.firstPic, firstPicPath, R.drawable.gray, 280, 210);
                    }
                    else {
                        holder.firstPic.setVisibility(View.GONE);
                        holder.userHead.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance(context).display(holder.userHead, creator, R.drawable.transparent_radius, 200, 200);
                    }

                    holder.contentTime.setVisibility(View.GONE);
                    holder.groupContent.setVisibility(View.VISIBLE);

                    break;
            }

            // A new helper is created per bind. A creator who is neither in the friend table nor
            // the current user shows the map's nickname, or the creator id when that is empty.
            // Everyone else, including the current user, shows the friend table's display name.
            FriendDbHelper fdh = new FriendDbHelper(context);
            String n = MapUtil.getString(items.get(position), "nickname", "");
            String nn = fdh.getDisplayName(creator);
            if (fdh.getFriendCount(creator) == 0 && !creator.equals(currentUserId)) {
                if (!TextUtils.isEmpty(n)) {
                    holder.nick.setText(n);
                }
                else {
                    holder.nick.setText(creator);
                }
            }
            else
                holder.nick.setText(nn);

            // The last data row gets the bottom-rounded selector, and the footer follows it. The
            // background is set on every bind because holders are recycled between positions.
            if (position == items.size() - 1) {
                itemView.setBackground(context.getDrawable(R.drawable.item_selector_bottom_radus));
            }
            else
                itemView.setBackground(context.getDrawable(R.drawable.item_selector));
        }

    }

    /**
     * Changes the card mode and distance display and rebinds every row.
     */
    public void setMode(int mod, boolean showDToLocation) {
        mode = mod;
        showDistance = showDToLocation;
        notifyDataSetChanged();
    }

    /**
     * Shows metres up to and including 1000, e.g. 1000 gives "1000m". Above that it shows whole
     * kilometres truncated, e.g. 1500 gives "1km", and anything over 40000000 gives ">40000km".
     */
    private String formatDistance(long distance) {
        if (distance > 1000L) {

            if (distance > 40000000L) {
                return ">" + "40000km";
            }
            return String.valueOf(distance / 1000L) + "km";
        }

        return String.valueOf(distance) + "m";
    }

    private void bindGroupName(TextView tvTitle, int position)
    {
        // When groupName is missing the title is left untouched; otherwise it is wrapped in double
        // angle brackets.
        Object oGroupName = items.get(position).get("groupName");
        if (oGroupName != null && tvTitle != null)
        {
            tvTitle.setText("\u300A" + oGroupName.toString() + "\u300B");
        }
    }

    public void setLongClickListener(LongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setRetryListener(RetryListener l) {
        this.retryListener = l;
    }

    private void onRetryClick(View v) {
        if (loadState == 4) {
            retryListener.retry();
        }
    }

    private boolean onItemLongClick(int position, View v) {
        return longClickListener.onLongClick(position);
    }

    private void onItemClicked(int position, View v) {
        clickListener.onItemClick(position);
    }

    /**
     * Number of data items plus the load-more footer.
     */
    @Override
    public int getItemCount() {
        // The footer means the count is never below 1, even for an empty list.
        return items.size() + 1;
    }

    /**
     * Uses the position as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
