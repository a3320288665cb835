/*
 * Shows a list of image maps in a RecyclerView, either as detail rows or as square grid cells, and
 * always appends one footer row that reports the load-more state. mode is read at bind time to
 * pick the layout; mode 2 also turns items marked with the time type into date header rows.
 * loadState is set in the constructor and by setLoadState, which rebinds everything. Taps on image
 * rows report their adapter position to OnItemClickListener.
 */
package at.obvenor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.Limagegroup.cloud.ImageGroupAdapter;
import at.obvenor.R;
import at.obvenor.json.MapUtil;
import at.obvenor.util.DateUtils;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** ImageListAdapter class. */
public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final int TYPE_IMAGE = 1;
    public final int TYPE_HEADER = 2;
    public final int TYPE_LOADING = 3;
    /**
     * Starts at 2, which is STATE_WARN, unless the constructor finds fewer than 50 initial items
     * and switches to STATE_END.
     */
    private int loadState = 2;
    public final int STATE_LOADING = 1;
    public final int STATE_WARN = 2;
    public final int STATE_END = 3;
    public final int STATE_NO_MORE = 4;
    private Context context;
    private List<Map> items;
    private int itemSize = 0; // item的尺寸
    private int screenWidth = 0; // 屏幕宽度
    private float density = 0; // 像素密度
    /**
     * onBindViewHolder uses the list layout only for 0 and the grid for any other value. Only 2
     * also turns on header rows in getItemViewType.
     */
    private int mode = 1; // 浏览模式:0列表展示，1格子展示


    public ImageListAdapter(Context context, List<Map> data) {
        items = data;
        this.context = context;
        // A first batch of fewer than 50 items is treated as the whole set, so the footer opens in
        // the end state.
        if (data.size() < 50) {// 初始数据不足50条
            loadState = STATE_END;
        }
        density = ImageUtils.getDensity(context);
        screenWidth = ImageUtils.getScreenWidth(context);
        // Three equal columns after subtracting 4 dp on each side. For example, a 1080 px width at
        // density 3 gives (1080 - 24) / 3 = 352 px per cell.
        itemSize = (int) ((screenWidth - 4 * density * 2) / 3);
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so an empty list still reports 1 item.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer. With no items, position 0 is the footer.
        if (position + 1 == getItemCount()) {// 最后一个显示加载条
            return TYPE_LOADING;
        } else {
            if (mode == 2) {
                // In mode 2 every item needs the TYPE_KEY entry, since it is read with toString().
                // Items whose value equals TYPE_TIME become headers.
                if (items.get(position).get(ImageGroupAdapter.TYPE_KEY).toString().equals(ImageGroupAdapter.TYPE_TIME)) {
                    return TYPE_HEADER;
                } else {
                    return TYPE_IMAGE;
                }
            }else {
                return TYPE_IMAGE;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Image and header rows are inflated without a parent, and onBindViewHolder assigns their
        // size with setLayoutParams. The footer is inflated against the parent, so it keeps its
        // XML layout params.
        if (viewType == TYPE_IMAGE) {
            return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_image_info, null));
        } else if (viewType == TYPE_HEADER) {
            return new TimeViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_time, null));
        } else if (viewType == TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more,parent,false);
            return new LoadingViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageHolder = (ImageViewHolder) holder;
            // List rows span the screen width minus 10 dp and are 100 dp tall. At density 3 on a
            // 1080 px screen that is 1050 x 300 px.
            if (mode == 0) { // 列表模式
                // 加载图片
                ImageLoader2.getInstance(context).display(imageHolder.picture, items.get(position).get("fileName").toString(), R.drawable.camera_default, 280, 210);
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (screenWidth - 10 * density), (int) (density * 100)));
                // A non-empty nickname is shown with the creator in parentheses, for example
                // "nick(c1)". Otherwise the creator alone is shown.
                String creator = MapUtil.getString(items.get(position), "creator", "");
                String copyright = MapUtil.getString(items.get(position), "nickname", "");
                if (!TextUtils.isEmpty(copyright)) {
                    imageHolder.creatorText.setText(copyright + "(" + creator + ")");
                } else imageHolder.creatorText.setText(creator);

                String shootTime = MapUtil.getString(items.get(position), "shootTime", "");
                imageHolder.shootTimeText.setText(shootTime);

                String title = MapUtil.getString(items.get(position), "title", "");
                String subTitle = MapUtil.getString(items.get(position), "subTitle", "");
                // 若题目以 ?P、?V、?A 结尾，把后面这部分截掉
                if (title.endsWith("?P") || title.endsWith("?V") || title.endsWith("?A")) {
                    title = title.substring(0, title.length() - 2);
                }
                if (TextUtils.isEmpty(subTitle)) { // 无副标题
                    imageHolder.titleText.setText(title);

                } else { // 显示"题目[副题]"
                    imageHolder.titleText.setText(title + "[" + subTitle + "]");

                }
                // 拍摄位置
                imageHolder.locationText.setVisibility(View.GONE);
                String location = MapUtil.getString(items.get(position), "positionDescription", "");
                if (!TextUtils.isEmpty(location)) {
                    String latitude = MapUtil.getString(items.get(position), "latitude", "");
                    String longitude = MapUtil.getString(items.get(position), "longitude", "");
                    imageHolder.locationText.setText(context.getString(R.string.latitude) + latitude + "," +
                            context.getString(R.string.longitude) + longitude + "\n" + location);
                    imageHolder.locationText.setVisibility(View.VISIBLE);
                }

                imageHolder.picture.setVisibility(View.VISIBLE);
                imageHolder.infoLayout.setVisibility(View.VISIBLE);
                imageHolder.thumbnail.setVisibility(View.GONE);

            } else {//格子模式
                // Grid cells decode the thumbnail at 200 x 200 and size the cell to the square
                // itemSize computed in the constructor.
                ImageLoader2.getInstance(context).display(imageHolder.thumbnail, items.get(position).get("fileName").toString(), R.drawable.camera_default, 200, 200);
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
                imageHolder.picture.setVisibility(View.GONE);
                imageHolder.infoLayout.setVisibility(View.GONE);
                imageHolder.thumbnail.setVisibility(View.VISIBLE);
            }

            // The position is captured at bind time, and the listener is skipped when none is set.
            imageHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onItemClick(position);
                }
            });
        } else if (holder instanceof TimeViewHolder) {
            // Skips binding when the position lies past the data, so a header is only bound to a
            // real item.
            if (items.size() == 0 || items.size() <= position) {
                return;
            }
            TimeViewHolder timeHolder = (TimeViewHolder) holder;
            // The time entry must hold a Date object, not a string, because it is cast directly.
            Date date = (Date) items.get(position).get("time");
            timeHolder.timeText.setText(DateUtils.formatDate(date, 0));
            timeHolder.locationIcon.setVisibility(View.GONE);
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadHolder = (LoadingViewHolder) holder;
            // STATE_END hides every part and only presets the end text. STATE_NO_MORE shows the
            // end layout with its message. Any other value leaves the footer views as they were.
            switch (loadState) {
                case STATE_LOADING: // loading 状态
                    loadHolder.progressBar.setVisibility(View.VISIBLE);
                    loadHolder.loadingText.setVisibility(View.VISIBLE);
                    loadHolder.endLayout.setVisibility(View.GONE);
                    loadHolder.warnLayout.setVisibility(View.GONE);
                    break;
                case STATE_WARN: // 加载异常状态
                    loadHolder.progressBar.setVisibility(View.INVISIBLE);
                    loadHolder.loadingText.setVisibility(View.INVISIBLE);
                    loadHolder.endLayout.setVisibility(View.GONE);
                    loadHolder.warnLayout.setVisibility(View.VISIBLE);
                    break;
                case STATE_END: // 加载结束状态
                    loadHolder.progressBar.setVisibility(View.GONE);
                    loadHolder.loadingText.setVisibility(View.GONE);
                    loadHolder.endLayout.setVisibility(View.GONE);
                    loadHolder.endText.setText(R.string.loading_end);
                    loadHolder.warnLayout.setVisibility(View.GONE);
                    break;
                case STATE_NO_MORE: // 没有更多内容
                    loadHolder.progressBar.setVisibility(View.GONE);
                    loadHolder.loadingText.setVisibility(View.GONE);
                    loadHolder.endLayout.setVisibility(View.VISIBLE);
                    loadHolder.endText.setText(R.string.no_more_publish_image);
                    loadHolder.warnLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * 设置加载状态
     *
     * @param state
     */
    public void setLoadState(int state) {
        // notifyDataSetChanged rebinds every row, not only the footer.
        loadState = state;
        notifyDataSetChanged();
    }

    /**
     * 获取加载状态
     *
     * @return
     */
    public int getLoadState() {
        return loadState;
    }

    private OnItemClickListener listener;

    /**
     * 图片条目图片加载部分
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView picture; // 图片
        ConstraintLayout infoLayout; // 信息
        TextView creatorText; // 作者
        TextView shootTimeText; // 时间
        TextView titleText; // 标题
        TextView locationText; // 位置
        ImageView thumbnail; // 缩略图

        public ImageViewHolder(View itemView) {
            super(itemView);
            picture = (ImageView) itemView.findViewById(R.id.image_iv);
            infoLayout = (ConstraintLayout) itemView.findViewById(R.id.image_info_cl);
            creatorText = (TextView) itemView.findViewById(R.id.creator_tv);
            shootTimeText = (TextView) itemView.findViewById(R.id.image_shootime_tv);
            titleText = (TextView) itemView.findViewById(R.id.image_title_tv);
            locationText = (TextView) itemView.findViewById(R.id.image_location_info_tv);
            thumbnail = (ImageView) itemView.findViewById(R.id.image_iv2);
        }
    }


    /**
     * 图集的时间分隔条
     */
    private class TimeViewHolder extends RecyclerView.ViewHolder {

        TextView timeText;
        ImageView locationIcon;

        public TimeViewHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.time_tv);
            locationIcon = itemView.findViewById(R.id.group_loc_iv);
        }
    }


    /**
     * 图集底部查看更多
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;
        TextView loadingText;
        LinearLayout endLayout;
        TextView endText;
        LinearLayout warnLayout;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_loading);
            loadingText = (TextView) itemView.findViewById(R.id.tv_loading);
            endLayout = (LinearLayout) itemView.findViewById(R.id.ll_end);
            endText = (TextView) itemView.findViewById(R.id.load_end_tv);
            warnLayout = (LinearLayout) itemView.findViewById(R.id.ll_warn);

        }
    }


    /**
     * 设置浏览模式
     *
     * @param mode
     */
    public void setMode(int mode) {
        // The mode change does not notify the adapter, so the caller must refresh it for rows to
        // switch layout.
        this.mode = mode;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    public interface OnItemClickListener {
        void onItemClick(int position);
    }


}
