/*
 * Binds a list of group maps into list rows showing a name, a creation time, several flag icons,
 * and either a first-picture thumbnail or a generated QR code, plus a checkbox column. Selection
 * state lives in checked[], which runs parallel to groups and is sized in the constructor and in
 * reset(). itemViews records the last view bound at each position, so that a long press and
 * exitSelectMode can show or hide the checkbox columns without a rebind. An adapter built with
 * type "typeConnectSelect" starts in select mode with single choice; any other type enters
 * multi-select on a long press, capped at maxSelect rows. Row taps, long presses, selections and
 * QR taps are passed to listener interfaces that the owner sets.
 */
package at.obvenor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LMyViewClass.RoundAngleImageView;
import at.obvenor.Limagegroup.listener.FlagInfoListener;
import at.obvenor.R;
import at.obvenor.json.MapUtil;
import at.obvenor.util.DiskBitmapCache;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageUtils;

import com.google.gson.Gson;
import com.google.zxing.WriterException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 图集列表适配器:条目中有图集缩略图、图集名称、图集的二维码等信息，在此适配器中添加
 */
public class GroupAdapter extends BaseAdapter implements OnClickListener {

    // 存放图集的集合
    List<Map> groups = new ArrayList<Map>();
    Context context;
    private LayoutInflater inflater;

    private boolean showPicture = false;

    /**
     * type must be non-null, because equals is called on it here and in getView. checked and
     * itemViews are sized to the list as it is now, and getView indexes both by position, so call
     * reset() after the list grows.
     */
    public GroupAdapter(Context context, List<Map> groups, boolean showPicture, String type) {
        this.context = context;
        this.groups = groups;
        this.showPicture = showPicture;
        this.type = type;
        inflater = LayoutInflater.from(context);
        if (type.equals("typeConnectSelect")) {
            selectMode = true;
        }
        density = ImageUtils.getDensity(context);
        checked = new boolean[groups.size()];
        itemViews = new View[groups.size()];
        initCache(); // 缓存初始化
    }


    private String type = "";
    /**
     * 缓存初始化
     */
    private String cacheDirName = "groupQRCode";
    DiskBitmapCache imageCache;

    /**
     * Makes sure the groupQRCode directory exists under the AppPrefs cache location, then opens a
     * DiskBitmapCache on it capped at 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private void initCache() {
        File cacheDir = AppPrefs.getCacheFile(context, cacheDirName);
        if (!cacheDir.exists()) cacheDir.mkdirs();
        imageCache = DiskBitmapCache.create(context, cacheDir, 10 * 1024 * 1024);
    }

    /**
     * -1 means no row flashes. setSelectedPosition arms one flash, and flashBackground sets it
     * back to -1 after that flash starts.
     */
    private int selectedPosition = -1;// 选中的位置

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled convertView keeps its holder in the tag. Every widget below must therefore be
        // set on each bind, which is why each flag branch sets both VISIBLE and GONE.
        GroupViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_info, null);
            holder = new GroupViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_group_name);
            holder.qrView = (RoundAngleImageView) convertView.findViewById(R.id.iv_qrcode);
            holder.jointPublishView = (ImageView) convertView.findViewById(R.id.joint_publish_iv);
            holder.rightTimeView = (ImageView) convertView.findViewById(R.id.rightTime_flag_iv);
            holder.connectFlagView = (ImageView) convertView.findViewById(R.id.connect_flag_iv);
            holder.publishFlagView = (ImageView) convertView.findViewById(R.id.publish_flag_iv);
            holder.knockView = (ImageView) convertView.findViewById(R.id.iv_knock);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.picSelect_cb);
            holder.lineLayout = (LinearLayout) convertView.findViewById(R.id.picSelect_line);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_group_createTime);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }



        // publicFlag and jointPublish are read with toString(), so every group map must carry both
        // keys. A missing groupName shows as an empty string.
        final String publicFlag = groups.get(position).get("publicFlag").toString();
        String name = MapUtil.getString(groups.get(position), "groupName", "");
        final String jointPublish = groups.get(position).get("jointPublish").toString();
        holder.nameView.setText(name);



        // Only a publicFlag of exactly "N" shows the knock icon, and its tap opens the shared
        // flag-info listener.
        if (publicFlag.equals("N")) {
            holder.knockView.setVisibility(View.VISIBLE);
            holder.knockView.setOnClickListener(new FlagInfoListener(context));
        } else {
            holder.knockView.setVisibility(View.GONE);
        }
        if (jointPublish.equals("N")) {
            holder.jointPublishView.setVisibility(View.GONE);
        } else {
            holder.jointPublishView.setVisibility(View.VISIBLE);
            holder.jointPublishView.setOnClickListener(new FlagInfoListener(context));
        }
        setTimeSlotVisibility(holder.rightTimeView, position, jointPublish);

        // The connect icon shows only when bindFlag is "Y", and only then is qrContent read.
        // Tapping the icon hands that string to qrListener if one is set. A missing key or any
        // other value hides the icon.
        Object bindObj = groups.get(position).get("bindFlag");// 捆绑状态
        if (bindObj != null) {
            String bindFlag = bindObj.toString();
            if (bindFlag.equals("Y")) {
                holder.connectFlagView.setVisibility(View.VISIBLE);
                final String qrContentValue = groups.get(position).get("qrContent").toString();
                holder.connectFlagView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (qrListener != null) qrListener.onQrClick(qrContentValue);
                    }
                });
            } else {
                holder.connectFlagView.setVisibility(View.GONE);
            }
        } else {
            holder.connectFlagView.setVisibility(View.GONE);
        }

        // The publish icon follows the same rule: "Y" shows it with the flag-info listener, while
        // any other value or a missing key hides it.
        Object publishObj = groups.get(position).get("publishFlag");// 出版状态
        if (publishObj != null) {
            String publishFlag = publishObj.toString();
            if (publishFlag.equals("Y")) {
                holder.publishFlagView.setVisibility(View.VISIBLE);
                holder.publishFlagView.setOnClickListener(new FlagInfoListener(context));
            } else {
                holder.publishFlagView.setVisibility(View.GONE);
            }
        } else {
            holder.publishFlagView.setVisibility(View.GONE);
        }
        //加载图片
        loadPicture(position, holder.qrView);

        String timeStr = formatTime(groups.get(position));
        holder.timeView.setText(timeStr);
        //设置条目点击事件
        convertView.setOnClickListener(new ItemClickHandler(position));
        // 不是连接时（是浏览状态时）条目可以长按选中
        if (!type.equals("typeConnectSelect")) {
            convertView.setOnLongClickListener(new ItemLongClickHandler(position));
        }

        // 闪烁效果
        if (selectedPosition == position) {
            // 开始闪动
            flashBackground(convertView);
        } else {
            convertView.setBackgroundResource(R.drawable.item_selector);
        }

        holder.lineLayout.setTag(position);
        holder.lineLayout.setOnClickListener(this);
        // The handler is attached before setChecked on purpose. setChecked fires it for this row's
        // position, and both handlers return early when checked[position] already matches. For
        // example, if checked[3] is true, setChecked(true) fires the handler and it returns
        // without changing any counts. This lets a recycled checkbox be synced from the array
        // without side effects.
        if (type.equals("typeConnectSelect")) {
            holder.checkBox.setOnCheckedChangeListener(new SingleCheckHandler(position));
        } else {
            holder.checkBox.setOnCheckedChangeListener(new MultiCheckHandler(position));
        }
        if (checked[position]) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        // The column is only ever shown here. Hiding it is done by exitSelectMode directly on the
        // views recorded in itemViews.
        if (selectMode) {
            holder.lineLayout.setVisibility(View.VISIBLE);
        }

        // Views are recycled, so one view can be recorded under several positions. An entry for a
        // row that has scrolled off may point at a view that now shows another row.
        itemViews[position] = convertView;

        return convertView;
    }

    /**
     * 加载图片:有图和无图时显示的图片大小不同
     *
     * @param position
     * @param view
     */
    private void loadPicture(int position, ImageView view) {

        // With pictures, the image area is 93 x 70 dp (186 x 140 px at density 2). Without
        // pictures it is a 70 dp square holding a QR code.
        if (showPicture) {// 有图时显示第一张图片
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = (int) (93 * density);
            layoutParams.height = (int) (70 * density);
            view.setLayoutParams(layoutParams);

            // A non-empty firstPic path is loaded directly, and an empty one shows the gray
            // placeholder. Without that key, selectPictures is parsed as a JSON array and its
            // first entry is used. An empty array shows gray, and so does any failure, such as a
            // missing key or malformed JSON.
            Object firstPicObj = groups.get(position).get("firstPic");

            if (firstPicObj != null) {// 有第一张图片的路径，直接显示
                String data = firstPicObj.toString();
                if (!data.equals("")) {
                    ImageLoader2.getInstance(context).display(view, data, R.drawable.gray, 280, 210);
                } else {
                    view.setImageResource(R.drawable.gray);
                }
            } else { // 没有则拿图集所有图片数组,取第一张显示
                try {
                    String select = groups.get(position).get("selectPictures").toString();
                    List list = new Gson().fromJson(select, List.class);
                    if (list.size() != 0) {
                        String data = list.get(0).toString();// 第一张图片的路径
                        ImageLoader2.getInstance(context).display(view, data, R.drawable.gray, 280, 210);
                    } else {
                        view.setImageResource(R.drawable.gray);
                    }
                } catch (Exception e) {
                    view.setImageResource(R.drawable.gray);
                }

            }

        } else { // 图集暂无图片时显示二维码（生成二维码，但是不显示二维码内容）
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = (int) (70 * density);
            layoutParams.height = (int) (70 * density);
            view.setLayoutParams(layoutParams);
            // camera_default is set first. showQrCode then replaces it with the encoded bitmap.
            view.setImageResource(R.drawable.camera_default);
            showQrCode(position, view);
        }
    }

    /**
     * 设置时间段图标是否显示
     *
     * @param rightTimeView
     * @param position
     * @param jointPublish
     */
    private void setTimeSlotVisibility(ImageView rightTimeView, int position, String jointPublish) {
        // Joint-published groups keep their slots inside the nested pictureGroup map, and others
        // keep them at the top level. Only the first slot is inspected. The icon is hidden when
        // that slot's start and end both equal the fixed boundary strings, with or without a
        // trailing ".0". Any other slot shows the icon. Any exception hides it, for example a
        // missing map, an empty list or a missing key.
        try {

            List<Map> list = null;
            if (jointPublish.equals("Y")) {
                Map appraiseGroup = (Map) groups.get(position).get("pictureGroup");
                list = (List) appraiseGroup.get("pictureGroupSlots");
            } else {
                list = (List<Map>) groups.get(position).get("pictureGroupSlots");
            }
            Map map = list.get(0);
            String startTime = map.get("startTimeStr").toString();
            String endTime = map.get("endTimeStr").toString();
            if (startTime.equals("2000-01-01 00:00:00.0") || startTime.equals("2000-01-01 00:00:00")) {
                if (endTime.equals("3000-01-01 00:00:00.0") || endTime.equals("3000-01-01 00:00:00")) {
                    rightTimeView.setVisibility(View.GONE);
                    return;
                }
            }
            rightTimeView.setVisibility(View.VISIBLE);
            rightTimeView.setOnClickListener(new FlagInfoListener(context));
        } catch (Exception e) {
            rightTimeView.setVisibility(View.GONE);
        }
    }


    /**
     * 重置
     */
    public void reset() {
        // The arrays are reallocated at the current list size, so every row comes back unchecked.
        // The single-choice marker is dropped, and all rows are rebound.
        checked = new boolean[groups.size()];
        itemViews = new View[groups.size()];
        singleSelected = -1;
        notifyDataSetChanged();
    }

    /**
     * 显示二维码:无图片时显示
     *
     * @param newPosition
     * @param imageView
     */
    private String qrContent = "";

    /**
     * The content comes from qrContent, or from the erContent key when qrContent is absent, and it
     * is kept in the shared qrContent field. Encoding runs on the calling thread on every bind. On
     * WriterException the bitmap stays null, and setImageBitmap(null) clears the camera_default
     * image.
     */
    @SuppressLint("StaticFieldLeak")
    private void showQrCode(int newPosition, ImageView imageView) {// 只生成二维码，不显示二维码内容（无图部分）
        if (groups.get(newPosition).get("qrContent") != null) {
            qrContent = groups.get(newPosition).get("qrContent").toString();
        } else {
            qrContent = groups.get(newPosition).get("erContent").toString();
        }
        Log.e("code", newPosition + " " + qrContent);
        Bitmap bitmap = null;
        try {
            bitmap = zxing.qrcode.QrCodeEncoder.encodeQrBitmap(qrContent);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * 格式化时间
     *
     * @param groupMap
     */
    private String formatTime(Map groupMap) {
        // Without createTime the row shows an empty string. Otherwise time is cast to Double,
        // which is how Gson returns numbers in untyped maps, and truncated to long milliseconds.
        // It is then formatted with the pattern in the default time zone.
        Map timeMap = (Map) groupMap.get("createTime");
        if (timeMap == null) {
            return "";
        } else {
            double times = (Double) timeMap.get("time");
            Date date = new Date((long) times);
            String timeStr = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(date);
            return timeStr;
        }
    }

    /**
     * 开始闪动
     *
     * @param itemView
     */
    private void flashBackground(View itemView) {
        // The two-layer transition runs from the given color to white over 1500 ms. With
        // cross-fade off, the first layer stays opaque while the white layer fades in over it.
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{new ColorDrawable(Color.rgb(0xE6, 0x00, 0x12)), new ColorDrawable(Color.WHITE)});
        transition.setCrossFadeEnabled(false);
        itemView.setBackgroundDrawable(transition);
        transition.startTransition(1500);
        // 选中后复原，下次不再选中
        selectedPosition = -1;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * selectedCount tracks the number of rows that MultiCheckHandler has marked in checked[].
     * maxSelect is enforced only while limitSelect is true.
     */
    private int selectedCount = 0;// 选中条目数目
    private int maxSelect = 3;// 最大选中数目
    private boolean limitSelect = true; // 是否限制最大选中数目

    /**
     * 清空选中的条目
     */
    public void clearSelection() {
        // Only the array and the counter are reset here. Checkbox views and singleSelected are
        // left as they are until the next bind or reset().
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
        selectedCount = 0;
    }

    /**
     * 获取选中的条目数目
     *
     * @return
     */
    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * 获取是否是多选模式
     *
     * @return
     */
    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Returns the adapter's own array rather than a copy, so a caller's writes change the
     * selection state directly.
     */
    public boolean[] getChecked() {
        return checked;
    }

    /**
     * 取消多选：用于外部
     */
    public void exitSelectMode() {

        // setChecked(false) fires the row's check handler, which keeps selectedCount and checked[]
        // in step. Entries left for rows whose views were reused are cleared after the loop.
        for (int i = 0; i < itemViews.length; i++) {
            try {
                View itemView = itemViews[i];
                if (itemView != null) {
                    LinearLayout lineContainer = itemView.findViewById(R.id.picSelect_line);
                    CheckBox checkBox = itemView.findViewById(R.id.picSelect_cb);
                    checkBox.setChecked(false);
                    lineContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clearSelection();
        // After this, getView no longer shows the checkbox column, including for adapters that
        // started in connect-select mode.
        selectMode = false;
    }

    private View[] itemViews;//item布局
    /**********************************复选框操作********************************************/
    private boolean[] checked;
    private float density = 0;
    private boolean selectMode = false;
    int singleSelected = -1;


    /**
     * 设置多选布局的点击事件：点击复选区域时切换复选框
     */
    @Override
    public void onClick(View container) {
        // Only the checkbox-column LinearLayout is registered with this listener. performClick
        // toggles the box and fires its check handler as if the box itself had been tapped.
        if (container instanceof LinearLayout) {
            CheckBox check = (CheckBox) container.findViewById(R.id.picSelect_cb);
            check.performClick();
        }
    }

    /*********************************监听器*************************************************/
    private CheckChangeListener checkListener;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener longClickListener;
    private SelectListener selectListener;
    private QrClickListener qrListener;


    /**
     * 设置选中监听器
     *
     * @param checkListener
     */
    public void setCheckListener(CheckChangeListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * 设置点击监听器
     *
     * @param listener
     */
    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * 设置长按监听器：用于发起多选
     *
     * @param longClickListener
     */
    public void setItemLongClickListener(ItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * 设置选中监听器
     *
     * @param selectListener
     */
    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * 设置二维码点击监听器
     *
     * @param listener
     */
    public void setQrListener(QrClickListener listener) {
        this.qrListener = listener;
    }
    /*****************************接口***********************************************/
    //点击监听接口
    public interface ItemClickListener {
        public void onItemClick(int position, View view);
    }

    //选中监听接口
    public interface CheckChangeListener {
        public void onCheckChanged(CheckBox checkBoxView, int position, boolean isChecked);
    }

    //发起多选监听器
    public interface ItemLongClickListener {
        public void onItemLongClick(int position);
    }

    //选中监听接口
    public interface SelectListener {
        public void onSelect(int position);
    }

    //二维码点击监听器
    public interface QrClickListener {
        public void onQrClick(String qrcode);
    }
    /*******多选监听器********/
    class MultiCheckHandler implements CompoundButton.OnCheckedChangeListener {
        int position = 0;

        public MultiCheckHandler(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The early returns on an already-matching state make the syncing calls from getView
            // harmless. At the cap, the toast shows and notifyDataSetChanged rebinds this row from
            // checked[], which flips the box back off. For example, a fourth tap with 3 rows
            // selected leaves the count at 3.
            if (isChecked) { // 选中了：限制数目
                if (checked[position]) {
                    return;
                }
                if (selectedCount >= maxSelect && limitSelect) { // 超过最大数显示提示
                    Toast.makeText(context, "最多只能选取" + maxSelect + "个印集", Toast.LENGTH_SHORT).show();
                    notifyDataSetChanged();
                    return;
                }
                selectedCount++;
                checked[position] = true;
                // checkListener is called without a null check, so it must be set before
                // multi-select is used. It hears only moves to 2 or 3 selected and drops to 1 or 0
                // (1→2, 2→3, 2→1, 1→0), never 0→1 or 3→2.
                if (selectedCount > 1) {
                    checkListener.onCheckChanged((CheckBox) buttonView, position, isChecked);
                }
            } else { // 取消选中了
                if (!checked[position]) {
                    return;
                }
                selectedCount--;
                checked[position] = false;
                if (selectedCount < 2) {
                    checkListener.onCheckChanged((CheckBox) buttonView, position, isChecked);
                }
            }
        }
    }
    /*******单选监听器********/
    class SingleCheckHandler implements CompoundButton.OnCheckedChangeListener {
        int position = 0;

        SingleCheckHandler(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) { // 选中
                if (checked[position]) {
                    return;
                }
                // Marking the new row first and then clearing the previous one keeps exactly one
                // entry true. The rebind sets the old row's box to false, and its handler then
                // returns early because its entry is already false.
                checked[position] = true;
                if (singleSelected != -1) { // 还有选中的，复原
                    checked[singleSelected] = false;
                    notifyDataSetChanged();
                }
                // selectListener hears the new position before singleSelected is updated.
                if (selectListener != null) selectListener.onSelect(position);
                singleSelected = position;

            } else { // 取消选中了
                if (!checked[position]) {
                    return;
                }
                checked[position] = false;
                if (singleSelected == position) singleSelected = -1;
            }

        }
    }

    /************ 条目点击 **************/
    class ItemClickHandler implements OnClickListener {
        int position = 0;

        public ItemClickHandler(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // itemClickListener is called without a null check, so it must be set before any row
            // can be tapped.
            itemClickListener.onItemClick(position, view);
        }
    }

    /************ 条目长按点击 **************/
    class ItemLongClickHandler implements OnLongClickListener {
        int position = 0;

        public ItemLongClickHandler(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // The listener is told about every long press, and that call also has no null check.
            // On the first long press, each recorded row's checkbox column is shown. The pressed
            // row's box is clicked, which goes through MultiCheckHandler and counts it as the
            // first selection. selectMode is then set so later binds keep the columns visible.
            // Returning true consumes the event, so no item click follows.
            longClickListener.onItemLongClick(position);
            if (!selectMode) {
                for (int i = 0; i < itemViews.length; i++) {
                    try {
                        View itemView = itemViews[i];
                        if (itemView == null) {
                            continue;
                        }
                        LinearLayout checkLayout = itemView.findViewById(R.id.picSelect_line);
                        checkLayout.setVisibility(View.VISIBLE);
                        if (i == position) { // 长按的选中
                            CheckBox checkBox = itemView.findViewById(R.id.picSelect_cb);
                            checkBox.performClick();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                selectMode = true;
            }
            return true;
        }
    }

    /** 条目复用View *******/
    static class GroupViewHolder {
        CheckBox checkBox;
        TextView timeView;
        RoundAngleImageView qrView;
        TextView nameView;
        ImageView knockView;
        ImageView jointPublishView;
        ImageView rightTimeView;
        ImageView connectFlagView;
        ImageView publishFlagView;
        LinearLayout lineLayout;
    }
}
