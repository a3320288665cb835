/*
 * Drives a RecyclerView grid of cloud media built from a flat list of maps, where each map is
 * either a file cell or a date header, followed by one extra footer row that shows the loading
 * state. getItemViewType chooses the kind of row from each map's "type" entry, onCreateViewHolder
 * inflates the matching layout and onBindViewHolder fills it. The current selection is kept in
 * selectedNames and selectedItems: checkbox clicks fill them and setSelectMode clears them, while
 * a long press on a file switches selection mode on. Clicks, long presses and header location taps
 * are passed on to the listeners given through the setters, and only while clickable is true for
 * file cells.
 */
package at.obvenor.Limagegroup.cloud;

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
import at.obvenor.Limagegroup.local.ThumbnailLoader;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ImageGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements com.futuremind.recyclerviewfastscroll.SectionTitleProvider {

    /**
     * A map whose "type" value equals TYPE_FILE becomes a file cell, and any other value becomes a
     * date header.
     */
    public static String TYPE_KEY = "type";
    public static String TYPE_FILE = "typeFile";
    public static String TYPE_TIME = "typeTime";
    /**
     * View type codes that getItemViewType returns and onCreateViewHolder compares against.
     */
    public int TYPE_ITEM = 0;
    public int TYPE_HEADER = 1;
    public int TYPE_FOOTER = 2;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnGroupLocClickListener groupLocClickListener;

    Context context;
    List<Map> dataList = new ArrayList<Map>();
    private int itemCount = 0;

    /**
     * These two lists are changed together: the checkbox listener adds or removes a file name and
     * its map as a pair, and setSelectMode clears both. The getters return these same lists.
     */
    List<String> selectedNames = new ArrayList<String>();
    List<Map> selectedItems = new ArrayList<Map>();

    ThumbnailLoader imageLoader;

    private boolean selectMode = false;
    private boolean clickable = true;

    // 默认为 STATE_END
    private int footerState = 3;
    /**
     * Footer states read in onBindViewHolder; the initial footerState of 3 equals STATE_END.
     */
    public final int STATE_NONE = 1;
    public final int STATE_LOADING = 2;
    public final int STATE_END = 3;
    public final int STATE_ERROR = 4;

    /**
     * Side length in pixels of each square file cell, recomputed whenever the column count
     * changes.
     */
    private int itemSize = 0;
    private int dateFormatType;
    private int columnCount = 3;

    /**
     * The list is stored by reference, so later edits to the caller's list appear on the next
     * notify call; getItemCount reads its live size.
     */
    public ImageGroupAdapter(Context context, List<Map> data, int colCount, int dateFmtType) {
        this.context = context;
        this.dataList = data;
        this.itemCount = data.size();
        this.dateFormatType = dateFmtType;
        this.columnCount = colCount;
        // The size computed next leaves a gap of 2·density beside every column: with screenWidth
        // 1080, density 3 and 3 columns, (1080 − 4·6)/3 = 352 px per cell.
        imageLoader = new ThumbnailLoader();
        // 屏幕宽度减去各列之间的间隔后平均分配
        itemSize = (int) ((MyApplication.screenWidth - (colCount+1)* MyApplication.density*2)/colCount);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Header and footer layouts are inflated with no parent, unlike file cells, so their root
        // layout attributes from XML are not resolved against the list.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_group_img, null);
            return new GroupViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_cloud_img,
                    parent, false);


            return new PhotoViewHolder(view);
        }  else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_group_load_img, null);
            return new FooterViewHolder(view);
        }
        // Any other view type code gets no holder.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoViewHolder) {

            // Skips binding when the position is beyond the data, such as the trailing footer
            // slot.
            if (dataList.size()==0 || dataList.size()<=position)
                return;

            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;

            // The file name is used as the key for clicks, long presses, thumbnail loading and the
            // selection lookup.
            final String fileName = dataList.get(position).get("fileName").toString();
            photoViewHolder.photoView.setOnClickListener(new FileClickListener(fileName));
            photoViewHolder.photoView.setOnLongClickListener(new FileLongClickListener(fileName));

            // Every file cell is forced to an itemSize × itemSize square whatever its XML size.
            photoViewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));

            RelativeLayout.LayoutParams typeIcon_params = (RelativeLayout.LayoutParams) photoViewHolder.typeIcon.getLayoutParams();
            int typeIcon_size ;
            // An 8-column grid gives the play icon half the cell and other grids a third, e.g. a
            // 352 px cell gets a 117 px icon.
            if(columnCount==8){
                typeIcon_size=itemSize/2;
            }else{
                typeIcon_size=itemSize/3;
            }
            // Layout params are replaced only when the width differs, so rebinding a recycled
            // holder at the same size avoids a new layout pass.
            if(typeIcon_params.width!=typeIcon_size){
                typeIcon_params.width = typeIcon_size;
                typeIcon_params.height = typeIcon_size;
                photoViewHolder.typeIcon.setLayoutParams(typeIcon_params);
            }
            // Audio is tested before video, and any other file hides the overlay icon.
            if(MediaFiles.isAudioFile(fileName)){
                photoViewHolder.typeIcon.setImageResource(R.drawable.icon_audioplay);
                photoViewHolder.typeIcon.setVisibility(View.VISIBLE);
            }else if(MediaFiles.isVideoFile(fileName)){
                photoViewHolder.typeIcon.setImageResource(R.drawable.play);
                photoViewHolder.typeIcon.setVisibility(View.VISIBLE);
            }else{
                photoViewHolder.typeIcon.setVisibility(View.GONE);
            }

            imageLoader.loadRemoteImage(photoViewHolder.photoView, fileName,itemSize,itemSize);

            if (selectMode) {
                photoViewHolder.selectLayout.setVisibility(View.VISIBLE);
            } else {
                photoViewHolder.selectLayout.setVisibility(View.GONE);
            }

            // A tap anywhere on the overlay is forwarded to the checkbox, so both paths run the
            // same CheckBoxClickListener.
            photoViewHolder.selectLayout.setOnClickListener(new CheckBoxProxyClickListener());
            // The position is captured at bind time and used later to look up the file's map.
            photoViewHolder.selectBox.setOnClickListener(new CheckBoxClickListener(position));
            // The checked state is restored from selectedNames because recycled holders keep the
            // state of their last bind.
            if (selectedNames.contains(fileName)) {
                photoViewHolder.selectBox.setChecked(true);
            } else {
                photoViewHolder.selectBox.setChecked(false);
            }

            if(dataList.size() <= position)
                return;
            // "publicFlag" wins when present, otherwise "filePublic" is read; only the value "Y"
            // shows the public icon.
            String publicFlag = dataList.get(position).get("publicFlag")!=null? dataList.get(position).get("publicFlag").toString() : dataList.get(position).get("filePublic").toString();
            if(publicFlag.equals("Y")){
                photoViewHolder.publicIcon.setVisibility(View.VISIBLE);
            }else{
                photoViewHolder.publicIcon.setVisibility(View.GONE);
            }
        } else if (holder instanceof GroupViewHolder) {

            if (dataList.size()==0 || dataList.size()<=position)
                return;

            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            // Header maps carry a Date under "time" and a Boolean under "hasLocation".
            Date time = (Date)dataList.get(position).get("time");
            groupHolder.dateText.setText(DateUtils.formatDate(time, dateFormatType));

            Boolean hasLoc = (Boolean) dataList.get(position).get("hasLocation");
            if(hasLoc)
            {
                groupHolder.locationIcon.setVisibility(View.VISIBLE);
                // The adapter position of the header is sent to the location listener.
                groupHolder.locationIcon.setOnClickListener(v -> handleGroupLocClick(position, v));
            } else {
                groupHolder.locationIcon.setVisibility(View.GONE);
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // STATE_NONE leaves the footer views exactly as they were last bound.
            switch (footerState) {
                case STATE_NONE:
                    break;

                case STATE_LOADING:
                    footerHolder.loadingProgress.setVisibility(View.VISIBLE);
                    footerHolder.loadingText.setVisibility(View.VISIBLE);
                    footerHolder.endLayout.setVisibility(View.GONE);
                    footerHolder.warnLayout.setVisibility(View.GONE);
                    break;

                case STATE_END:
                    footerHolder.loadingProgress.setVisibility(View.GONE);
                    footerHolder.loadingText.setVisibility(View.GONE);
                    footerHolder.endLayout.setVisibility(View.VISIBLE);
                    footerHolder.endText.setText(R.string.group_end_list);
                    footerHolder.warnLayout.setVisibility(View.GONE);
                    break;

                // The error state reuses the end layout and only changes its text.
                case STATE_ERROR:
                    footerHolder.loadingProgress.setVisibility(View.GONE);
                    footerHolder.loadingText.setVisibility(View.GONE);
                    footerHolder.endLayout.setVisibility(View.VISIBLE);
                    footerHolder.endText.setText(R.string.loading_error);
                    footerHolder.warnLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void handleGroupLocClick(int position, View v)
    {
        if (groupLocClickListener != null) {
            groupLocClickListener.groupLocClick(position);
        }
    }

    /**
     * Recomputes the cell size with the same formula as the constructor, uses date format 1 for 8
     * columns and 0 otherwise, then rebinds every data row; the footer row is outside that range.
     */
    public void setColumnCount(int cols){
        this.columnCount = cols;
        itemSize = (int) ((MyApplication.screenWidth - (cols+1)*MyApplication.density*2)/cols);

        if(columnCount == 8){
            dateFormatType = 1;
        }else{
            dateFormatType = 0;
        }
        notifyItemRangeChanged(0, dataList.size());
    }

    @Override
    public int getItemCount() {
        // 最后一项为 footer
        return dataList.size()+1;
    }

    /**
     * With three maps, positions 0 to 2 are resolved from each map's "type" and position 3 is the
     * footer; a null map also yields a footer.
     */
    @Override
    public int getItemViewType(int position) {
        if(position>dataList.size()){
            return TYPE_ITEM;
        }
        if(position == dataList.size() || dataList.get(position) == null){
            return TYPE_FOOTER;
        }
        String type = dataList.get(position).get(TYPE_KEY).toString();
        if(type.equals(TYPE_FILE)){
            return TYPE_ITEM;
        }
        return TYPE_HEADER;
    }


    /**
     * Takes one of the STATE_ values and rebinds everything so the footer picks up the new state.
     */
    public void setFooterState(int state) {
        footerState = state;
        notifyDataSetChanged();
    }

    /**
     * Both entering and leaving selection mode drop any current selection.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        selectedNames.clear();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * When false, file taps and long presses are ignored; the checkbox and header location taps
     * are not affected.
     */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
    public boolean isClickable() {
        return clickable;
    }

    public List<String> getSelectedNames() {
        return selectedNames;
    }
    public List<Map> getSelectedItems() {
        return selectedItems;
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        ProgressBar loadingProgress;
        TextView loadingText;
        LinearLayout endLayout;
        TextView endText;
        LinearLayout warnLayout;

        FooterViewHolder(View itemView) {
            super(itemView);
            loadingProgress = (ProgressBar) itemView.findViewById(R.id.pb_loading);
            loadingText = (TextView) itemView.findViewById(R.id.tv_loading);
            endLayout = (LinearLayout) itemView.findViewById(R.id.ll_end);
            endText = (TextView) itemView.findViewById(R.id.load_end_tv);
            warnLayout = (LinearLayout) itemView.findViewById(R.id.ll_warn);
        }
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        LinearLayout selectLayout;
        CheckBox selectBox;
        ImageView typeIcon;
        ImageView publicIcon;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.photo_iv);
            typeIcon = (ImageView) itemView.findViewById(R.id.typeIcon);
            selectLayout = (LinearLayout)itemView.findViewById(R.id.picSelect_line);
            selectBox = (CheckBox)itemView.findViewById(R.id.picSelect_cb);
            publicIcon = (ImageView)itemView.findViewById(R.id.pic_public_iv);
        }
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        ImageView locationIcon;

        public GroupViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.group_date_tv);
            locationIcon = itemView.findViewById(R.id.group_loc_iv);
        }
    }


    /**
     * Finds the checkbox inside the tapped overlay and clicks it, which toggles it and runs its
     * own listener.
     */
    class CheckBoxProxyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = v.findViewById(R.id.picSelect_cb);
            checkBox.performClick();
        }
    }

    /**
     * By the time onClick runs the checkbox has already toggled, so isChecked gives the new state.
     */
    class CheckBoxClickListener implements View.OnClickListener {
        int position;
        CheckBoxClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            String fileName = dataList.get(position).get("fileName").toString();
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.picSelect_cb);
            if (checkBox.isChecked()) {
                selectedNames.add(fileName);
                selectedItems.add(dataList.get(position));
            } else {
                // Removal by object drops the first equal entry from each list.
                selectedNames.remove(fileName);
                selectedItems.remove(dataList.get(position));
            }
        }
    }

    class FileClickListener implements View.OnClickListener {
        String fileName;
        FileClickListener(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void onClick(View v) {
            if(clickable==false)
                return;
            if (itemClickListener != null) {
                itemClickListener.itemClick(v, fileName);
            }
        }
    }

    /**
     * Notifies the listener, then turns selection mode on directly, without clearing earlier
     * selections as setSelectMode would, and rebinds all rows. Returning true consumes the press
     * so no click follows.
     */
    class FileLongClickListener implements View.OnLongClickListener {
        String fileName;
        FileLongClickListener(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public boolean onLongClick(View v) {
            if(clickable==false)
                return false;
            if (itemLongClickListener != null) {
                itemLongClickListener.itemClick(fileName);
            }
            selectMode = true;
            notifyDataSetChanged();
            return true;
        }
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
    public interface OnItemClickListener {
        void itemClick(View view, String imgName);
    }

    public void setItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }
    public interface OnItemLongClickListener {
        void itemClick(String imgName);
    }

    public void setGroupLocClickListener(OnGroupLocClickListener listener)
    {
        groupLocClickListener = listener;
    }
    public interface OnGroupLocClickListener {
        void groupLocClick(int position);
    }

    /**
     * Supplies no section title to the fast-scroll bubble for any position.
     */
    @Override
    public String getSectionTitle(int i) {
        return null;
    }
}
