/*
 * Turns a shared list of row maps into a RecyclerView of square picture cells, date header rows
 * and one footer row after the last map. getItemViewType picks the row kind from each map's
 * TYPE_KEY value, and onBindViewHolder fills the matching holder. Cells get their size from
 * GridSizeUtil, a media-type icon and a ThumbnailLoader thumbnail. Headers get a formatted date
 * and an optional location icon, and the footer gets an end or error line. Select mode and the
 * checked paths are adapter state. The list is held by reference, so callers change it and then
 * call onDataChanged.
 */
package at.obvenor.Limagegroup.local;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.R;
import at.obvenor.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The local album grid: date headers and the phone's own files (by path under "url"), with one
 * footer row at the end. The rows use the same "type" keys as the cloud grid. A tap reports the
 * row's position, a long press enters select mode, and the selection is kept by path.
 */
public class ImageGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taken from the cloud grid's adapter so that both grids read the same row maps.
     */
    public static String TYPE_KEY = at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_KEY;
    public static String TYPE_FILE = at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_FILE;
    public static String TYPE_TIME = at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_TIME;
    /**
     * These are view type ids. getItemViewType returns them and onCreateViewHolder compares
     * against them.
     */
    public int TYPE_ITEM = 0;
    public int TYPE_HEADER = 1;
    public int TYPE_FOOTER = 2;

    // The footer states the fragment sets, numbered as in the cloud grid.
    private static final int STATE_END = 3;
    private static final int STATE_ERROR = 4;

    private final Context context;
    private final List<Map> dataList;
    private final ThumbnailLoader imageLoader;
    /**
     * The two selection lists change together: each check adds to both, each uncheck removes from
     * both, and setSelectMode clears both.
     */
    private final List<String> selectedUrls = new ArrayList<>();
    private final List<Map> selectedItems = new ArrayList<>();

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnGroupLocationClickListener groupLocationClickListener;

    private boolean selectMode = false;
    /**
     * The footer starts in the end-of-list state.
     */
    private int footerState = STATE_END;
    private int columnCount;
    private int dateFormatType;
    private int itemSize;

    /**
     * data is kept by reference. groupMode 1 shows month headers, 0 day headers.
     */
    public ImageGroupAdapter(Context context, List<Map> data, int columnCount, int groupMode) {
        this.context = context;
        this.dataList = data;
        this.columnCount = columnCount;
        this.dateFormatType = groupMode;
        // Computed here and again in setColumns whenever the column count changes.
        itemSize = GridSizeUtil.calcItemSize(columnCount);
        imageLoader = new ThumbnailLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_group_img, parent, false));
        } else if (viewType == TYPE_FOOTER) {
            return new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_group_load_img, parent, false));
        }
        return new PhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_cloud_img, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoViewHolder) {
            // Guards a bind at or past the end of the list.
            if (position >= dataList.size())
                return;
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            final Map item = dataList.get(position);
            // The path is both the thumbnail source and the selection key.
            final String url = item.get("url").toString();
            // Every cell is forced square. For example, a 1080 px screen at density 3 with 4
            // columns gives (1080 − 5·3·2)/4 = 262 px.
            photoHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));

            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) photoHolder.typeIcon.getLayoutParams();
            // At 8 columns the icon is half the cell, otherwise a third; a 262 px cell gives an 87
            // px icon. The params are reset only when the width differs, which avoids needless
            // layout passes.
            int iconSize = columnCount == 8 ? itemSize / 2 : itemSize / 3;
            if (iconParams.width != iconSize) {
                iconParams.width = iconSize;
                iconParams.height = iconSize;
                photoHolder.typeIcon.setLayoutParams(iconParams);
            }
            if (MediaFiles.isAudioFile(url)) {
                photoHolder.typeIcon.setImageResource(R.drawable.icon_audioplay);
                photoHolder.typeIcon.setVisibility(View.VISIBLE);
            } else if (MediaFiles.isVideoFile(url)) {
                photoHolder.typeIcon.setImageResource(R.drawable.play);
                photoHolder.typeIcon.setVisibility(View.VISIBLE);
            } else {
                photoHolder.typeIcon.setVisibility(View.GONE);
            }
            // Local files have no public flag.
            photoHolder.publicIcon.setVisibility(View.GONE);
            imageLoader.loadImage(photoHolder.photoView, url, itemSize, itemSize);

            // The position is read at tap time, so it stays right after rows are inserted or
            // removed. It can be NO_POSITION (−1) while the row is leaving.
            photoHolder.photoView.setOnClickListener(v -> {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(holder.getAdapterPosition());
            });
            photoHolder.photoView.setOnLongClickListener(v -> {
                // selectMode is set before the listener runs, so the listener already sees
                // isSelectMode true. The full rebind then shows the check layout on every cell.
                // The pressed cell is not checked here.
                selectMode = true;
                if (itemLongClickListener != null)
                    itemLongClickListener.onItemLongClick(holder.getAdapterPosition());
                notifyDataSetChanged();
                return true;
            });

            photoHolder.selectLayout.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            // A tap around the box goes through performClick, which toggles the box and then runs
            // its listener below.
            photoHolder.selectLayout.setOnClickListener(v -> photoHolder.selectBox.performClick());
            // Holders are reused for different rows, so the checked state is restored from
            // selectedUrls on every bind.
            photoHolder.selectBox.setChecked(selectedUrls.contains(url));
            photoHolder.selectBox.setOnClickListener(v -> {
                // When the click listener runs, isChecked already holds the new, toggled state.
                if (photoHolder.selectBox.isChecked()) {
                    selectedUrls.add(url);
                    selectedItems.add(item);
                } else {
                    selectedUrls.remove(url);
                    selectedItems.remove(item);
                }
            });
        } else if (holder instanceof GroupViewHolder) {
            if (position >= dataList.size())
                return;
            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            Map item = dataList.get(position);
            // The value under "time" must be a Date. dateFormatType 1 gives month headers, 0 day
            // headers.
            groupHolder.dateText.setText(DateUtils.formatDate((Date) item.get("time"), dateFormatType));
            if (Boolean.TRUE.equals(item.get("hasLocation"))) {
                groupHolder.locationIcon.setVisibility(View.VISIBLE);
                groupHolder.locationIcon.setOnClickListener(v -> {
                    if (groupLocationClickListener != null)
                        groupLocationClickListener.onGroupLocationClick(holder.getAdapterPosition());
                });
            } else {
                groupHolder.locationIcon.setVisibility(View.GONE);
                // The listener is cleared on reused holders, so a header without a location cannot
                // fire a stale listener.
                groupHolder.locationIcon.setOnClickListener(null);
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The loading and warning views are always hidden. Only STATE_ERROR shows the end
            // layout, so for any other state the footer shows none of these views.
            footerHolder.loadingProgress.setVisibility(View.GONE);
            footerHolder.loadingText.setVisibility(View.GONE);
            footerHolder.warnLayout.setVisibility(View.GONE);
            if (footerState == STATE_ERROR) {
                footerHolder.endLayout.setVisibility(View.VISIBLE);
                footerHolder.endText.setText(R.string.loading_error);
            } else {
                footerHolder.endLayout.setVisibility(View.GONE);
                footerHolder.endText.setText(R.string.group_end_list);
            }
        }
    }

    /** One row more than the data, for the footer. */
    @Override
    public int getItemCount() {
        return dataList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // A position at or past the list size, which is the extra row, is the footer. So is a null
        // map.
        if (position >= dataList.size() || dataList.get(position) == null)
            return TYPE_FOOTER;
        // Any row whose type is not TYPE_FILE, including one with no type at all, is treated as a
        // header.
        if (TYPE_FILE.equals(dataList.get(position).get(TYPE_KEY)))
            return TYPE_ITEM;
        return TYPE_HEADER;
    }

    /** 3 (end of the list) or 4 (the error line), as in the cloud grid. */
    public void setFooterState(int state) {
        // Any int is accepted, but only 4 changes what the footer shows.
        footerState = state;
        notifyDataSetChanged();
    }

    /** New cell size; eight columns show month headers, the others day headers. */
    public void setColumns(int columns) {
        columnCount = columns;
        itemSize = GridSizeUtil.calcItemSize(columns);
        // For example, setColumns(8) switches to month headers and setColumns(4) to day headers.
        // The range notify covers the data rows but not the footer.
        dateFormatType = columns == 8 ? 1 : 0;
        notifyItemRangeChanged(0, dataList.size());
    }

    public void onDataChanged() {
        notifyDataSetChanged();
    }

    /** Entering or leaving select mode drops the selection. */
    public void setSelectMode(boolean selectMode) {
        // The selection is cleared when entering select mode as well as when leaving it.
        this.selectMode = selectMode;
        selectedUrls.clear();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /** The adapter's own lists of the checked paths and their rows. */
    public List<String> getSelectedUrls() {
        // These are the live lists, not copies. A caller's changes alter the selection, and a
        // later setSelectMode empties them for the caller too.
        return selectedUrls;
    }

    public List<Map> getSelectedItems() {
        return selectedItems;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public void setOnGroupLocationClickListener(OnGroupLocationClickListener listener) {
        groupLocationClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface OnGroupLocationClickListener {
        void onGroupLocationClick(int position);
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        LinearLayout selectLayout;
        CheckBox selectBox;
        ImageView typeIcon;
        ImageView publicIcon;

        PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.photo_iv);
            typeIcon = itemView.findViewById(R.id.typeIcon);
            selectLayout = itemView.findViewById(R.id.picSelect_line);
            selectBox = itemView.findViewById(R.id.picSelect_cb);
            publicIcon = itemView.findViewById(R.id.pic_public_iv);
        }
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        ImageView locationIcon;

        GroupViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.group_date_tv);
            locationIcon = itemView.findViewById(R.id.group_loc_iv);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        ProgressBar loadingProgress;
        TextView loadingText;
        LinearLayout endLayout;
        TextView endText;
        LinearLayout warnLayout;

        FooterViewHolder(View itemView) {
            super(itemView);
            loadingProgress = itemView.findViewById(R.id.pb_loading);
            loadingText = itemView.findViewById(R.id.tv_loading);
            endLayout = itemView.findViewById(R.id.ll_end);
            endText = itemView.findViewById(R.id.load_end_tv);
            warnLayout = itemView.findViewById(R.id.ll_warn);
        }
    }
}
