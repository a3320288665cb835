/*
 * Lists saved code images for a ListView; each row shows a title parsed from its payload, the
 * file's modification time, a cached thumbnail and a checkbox. The checked array records the
 * selection: checkbox listeners write into it by position, and getSelectedCount and
 * getCheckedStates read it. A long press turns on selection mode by showing the check column on
 * every row view cached in views and ticking the pressed row, and exitSelectionMode reverses this.
 * Clicks and long presses are forwarded to listeners the caller sets through the two setters.
 */
package at.obvenor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PicSelectAdapter extends BaseAdapter {

    private int selectedCount; // 选中项目个数
    ArrayList<String> paths;
    Context context;
    ArrayList<String> payloads;
    String[] texts;
    Bitmap[] thumbnails;
    /**
     * Holds the first view handed out for each position, so the long-press and exit code can reach
     * rows without going through getView.
     */
    View[] views;
    private boolean[] checked;
    private OnItemClickListener itemClickListener; // 点击ITEM后出现的事件
    private OnItemLongPressListener longPressListener; // 长按ITEM后出现的事件
    private boolean selectionMode = false;

    /**
     * paths and payloads are read at the same position. views and checked are sized from payloads
     * while getCount uses paths, so payloads must be at least as long as paths or getView indexes
     * past the end of those arrays.
     */
    public PicSelectAdapter(Context context, ArrayList<String> paths, ArrayList<String> payloads) {
        selectedCount = 0;
        this.paths = paths;
        this.context = context;
        this.payloads = payloads;

        texts = new String[paths.size()];
        thumbnails = new Bitmap[paths.size()];
        views = new View[payloads.size()];

        for (int i = 0; i < paths.size(); i++) {
            texts[i] = "";
            thumbnails[i] = null;
        }

        checked = new boolean[payloads.size()];
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        PicViewHolder holder; // 相册文件列表项
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.qrcode_list_item, null);
            holder = new PicViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.qrcode_title_tv);
            holder.thumbView = (ImageView) convertView.findViewById(R.id.qrcode_iv);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.picSelect_cb);
            holder.checkLayout = (LinearLayout) convertView.findViewById(R.id.picSelect_line);
            holder.timeView = (TextView) convertView.findViewById(R.id.creat_time_tv);
            convertView.setTag(holder);
        } else {
            holder = (PicViewHolder) convertView.getTag();
        }
        String url = paths.get(position);
        // 绑定标题
        String titleText = "";
        // Paths containing "CQR" take their title from parseOther on the payload. Other paths take
        // the URL-encoded group name and decode it as UTF-8, and a malformed escape leaves the
        // title empty.
        if (url.contains("CQR")) {
            titleText = ShareUrlParser.parseOther(payloads.get(position));
        } else {
            String encodedName = ShareUrlParser.parseGroupName(payloads.get(position));
            try {
                titleText = URLDecoder.decode(encodedName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        holder.titleView.setText(titleText);
        //绑定创建时间
        File mtime = new File(url);//通过路径实例化文件
        Date d = new Date(mtime.lastModified()); //返回文件最后修改时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        String creat = sdf.format(d);
        holder.timeView.setText(context.getString(R.string.create)+creat);
        //绑定二维码
        if (thumbnails[position] != null) {
            holder.thumbView.setImageBitmap(thumbnails[position]);
        } else {
            Bitmap tempAlbumBitmap = BitmapFactory.decodeFile(paths.get(position));
            if (tempAlbumBitmap != null) {
                holder.thumbView.setImageBitmap(tempAlbumBitmap);
                thumbnails[position] = tempAlbumBitmap;
            }
        }
        // Listeners are rebuilt on each bind because a recycled row may last have shown another
        // position.
        convertView.setOnClickListener(new ClickListener(position));
        convertView.setOnLongClickListener(new LongClickListener(position));
        // The checkbox listener is attached before the state is restored. The setChecked call
        // below then writes to this position's entry, not through a listener left over from the
        // row's previous position.
        holder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener(position));
        if (checked[position])
            holder.checkBox.setChecked(true);
        else
            holder.checkBox.setChecked(false);
        // The check column is shown in selection mode and hidden otherwise.
        if (selectionMode)
            holder.checkLayout.setVisibility(View.VISIBLE);
        else
            holder.checkLayout.setVisibility(View.GONE);
        if (views[position] == null)
            views[position] = convertView;

        return convertView;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Counts the true entries in checked on each call; for example, {true, false, true} gives 2.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i])
                count++;
        }
        return count;
    }

    /**
     * Returns the adapter's own array, so a caller changing it changes the selection shown on the
     * next bind.
     */
    public boolean[] getCheckedStates() {
        return checked;
    }

    /**
     * Only the array is cleared; checkboxes already on screen keep their ticks until they are
     * rebound, for example through notifyDataSetChanged.
     */
    public void clearChecked() {
        for (int i = 0; i < checked.length; i++)
            checked[i] = false;
    }

    /**
     * Unticking each cached checkbox fires its listener, which also clears the matching checked
     * entry. The column is then hidden and the mode flag cleared, so the next long press starts a
     * fresh selection.
     */
    public void exitSelectionMode() {
        for (int i = 0; i < views.length; i++) {
            View convertView = views[i];
            if (convertView != null) {
                LinearLayout checkLayout = (LinearLayout) convertView.findViewById(R.id.picSelect_line);
                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.picSelect_cb);
                checkBox.setChecked(false);
                checkLayout.setVisibility(View.GONE);
            }
        }
        selectionMode = false;
    }

    /**
     * WIDGIT类管理
     */
    static class PicViewHolder {
        ImageView thumbView;
        TextView timeView;
        TextView titleView;
        CheckBox checkBox;
        LinearLayout checkLayout;
    }

    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemLongPressListener {
        public void onItemLongPress(int position);
    }

    public void setLongPressListener(OnItemLongPressListener longPressListener) {
        this.longPressListener = longPressListener;
    }

    class ClickListener implements View.OnClickListener {
        int position = 0;

        public ClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Calls the listener stored by setItemClickListener directly, so one must be set
            // before any row is clicked.
            itemClickListener.onItemClick(v, position);
        }

    }

    class LongClickListener implements View.OnLongClickListener {
        int position = 0;

        public LongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // The caller's long-press listener, which must already be set, is told on every long
            // press. Only when selection mode is off are the check columns of all cached views
            // shown and the pressed row's checkbox clicked; that click toggles the checkbox and
            // records the change through its listener. Returning true consumes the press, so no
            // click follows it.
            longPressListener.onItemLongPress(position);
            if (!selectionMode) {
                for (int i = 0; i < views.length; i++) {
                    View convertView = views[i];
                    if (convertView != null) {
                        LinearLayout checkLayout = (LinearLayout) convertView.findViewById(R.id.picSelect_line);
                        checkLayout.setVisibility(View.VISIBLE);
                    }
                    if (i == position) {
                        CheckBox checkBox = (CheckBox) v.findViewById(R.id.picSelect_cb);
                        checkBox.performClick();
                    }
                }
                selectionMode = true;
            }
            return true;
        }

    }

    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        int position = 0;

        public CheckedChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Keeps checked in step with the checkbox for the position captured when this listener
            // was made.
            if (isChecked) {
                checked[position] = true;
                selectedCount++;
            } else {
                checked[position] = false;
                selectedCount--;
            }
        }
    }
}
