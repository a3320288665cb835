/*
 * Lists published entries, each row showing the creator's display name and avatar, the group name
 * in 《》 brackets, and the creation time formatted from an epoch-millisecond value. The group name
 * is drawn red when the same group name and creator pair appears in joinedGroups, and the row
 * background and edit flag follow the isEdit entry. Tapping the name or avatar opens
 * UFriendInfoActivity for the creator. Tapping the row resets its background and forwards the
 * position to the click callback, while long presses go to a separate callback.
 */
package at.obvenor.friends.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.UFriendInfoActivity;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.util.ImageLoader;
import at.obvenor.util.ImageUtils;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PublishAdapter extends BaseAdapter {
    private Context context;

    /**
     * Each map needs groupName and creator values; these are used only to choose the group-name
     * colour.
     */
    private List<Map> joinedGroups = new ArrayList<>();
    /**
     * Each item must hold isEdit, createUser, groupName and createTime, all read with toString
     * during getView.
     */
    private List<Map> items = null;
    private String currentUser = "";

    private int userType = 0;

    private List<Integer> textIds = new ArrayList<Integer>();
    private FriendDbHelper nameFormatter;

    private OnItemClickCallback clickListener;
    private OnItemLongClickCallback longClickListener;

    public PublishAdapter(Context context, List<Map> items, List<Map> joinedGroups, String currentUser) {
        this.context = context;
        this.joinedGroups = joinedGroups;
        this.items = items;
        this.currentUser = currentUser;
        nameFormatter = new FriendDbHelper(context);
        userType = ImageUtils.getScreenWidth(context);
        initTextIds();
    }

    private void initTextIds() {
        textIds.add(R.id.text1);
        textIds.add(R.id.text2);
        textIds.add(R.id.text3);
        textIds.add(R.id.text4);
        textIds.add(R.id.text5);
        textIds.add(R.id.text6);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PublishItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_publish_or_joined_2, null);
            holder = new PublishAdapter.PublishItemHolder();

            holder.avatar = (CircleImageView) convertView.findViewById(R.id.userHead_iv);
            holder.nameView = (TextView) convertView.findViewById(R.id.userName_tv);
            holder.groupView = (TextView) convertView.findViewById(R.id.groupName_tv);
            holder.timeView = (TextView) convertView.findViewById(R.id.publicTime_tv);

            holder.infoLine = (LinearLayout) convertView.findViewById(R.id.info_line);
            holder.editFlag = (TextView) convertView.findViewById(R.id.edit_flag_tv);

            convertView.setTag(holder);
        } else {
            holder = (PublishAdapter.PublishItemHolder) convertView.getTag();
        }
        if (items.size() == 0) {
            return null;
        }

        String isEdit = items.get(position).get("isEdit").toString();
        // Only the exact string N counts as not edited; any other value gets the gray selector and
        // a visible edit flag.
        if (isEdit.equals("N")) {
            holder.infoLine.setBackgroundResource(R.drawable.item_selector);
            holder.editFlag.setVisibility(View.GONE);
        } else {
            holder.infoLine.setBackgroundResource(R.drawable.item_gray_selector);
            holder.editFlag.setVisibility(View.VISIBLE);
        }

        String creator = items.get(position).get("createUser").toString();
        String name = nameFormatter.getDisplayName(creator);
        holder.nameView.setText(name);
        // A fresh listener on each bind keeps a recycled row pointing at its current creator.
        holder.nameView.setOnClickListener(new UserNameClickListener(creator));

        String groupName = items.get(position).get("groupName").toString();
        holder.groupView.setText("《" + groupName + "》");

        boolean isFlag = false;
        // Linear scan where a match needs both group name and creator equal, so a same-named group
        // by another creator keeps the dark default text.
        for (int i = 0; i < joinedGroups.size(); i++) {
            String aGroupName = joinedGroups.get(i).get("groupName").toString();
            String groupCreater = joinedGroups.get(i).get("creator").toString();
            if (aGroupName.equals(groupName) && groupCreater.equals(creator)) {
                isFlag = true;
                break;
            }
        }
        if (isFlag) {
            holder.groupView.setTextColor(Color.rgb(230, 0, 18));
        } else {
            holder.groupView.setTextColor(Color.rgb(51, 51, 51));
        }
        // The avatar is requested by creator account, with R.drawable.head as the default drawable
        // and a 100 by 100 size.
        ImageLoader.getInstance(context).display(holder.avatar,creator, R.drawable.head, 100, 100);
        holder.avatar.setOnClickListener(new UserNameClickListener(creator));

        String cDate = items.get(position).get("createTime").toString();
        Gson gson = new Gson();
        // createTime is itself a JSON object whose time field Gson reads as a Double; time must be
        // present, and a value such as 1.5E12 becomes the long 1500000000000, which Date takes as
        // milliseconds.
        double time = (Double) gson.fromJson(cDate, Map.class).get("time");
        long now = (long) time;
        Date date = new Date(now);
        // SimpleDateFormat built this way formats in the device's default time zone and locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        String createTime = format.format(date);
        holder.timeView.setText(createTime);

        // Both listeners are rebuilt on every bind so a recycled row carries its current position.
        holder.infoLine.setOnClickListener(new ItemClickListener(position));
        holder.infoLine.setOnLongClickListener(new ItemLongClickListener(position));

        return convertView;
    }

    public void setOnItemClickListener(OnItemClickCallback listener) {
        clickListener = listener;
    }
    public void setOnItemLongClickListener(OnItemLongClickCallback listener) {
        longClickListener = listener;
    }

    class PublishItemHolder {
        CircleImageView avatar;

        TextView nameView;
        TextView groupView;
        TextView timeView;

        LinearLayout infoLine;
        TextView editFlag;
    }

    class ItemClickListener implements View.OnClickListener {
        int position = 0;
        public ItemClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The listener sits on info_line itself, and findViewById also matches the view's
                // own id, so this returns the clicked layout.
                LinearLayout infoLine = view.findViewById(R.id.info_line);
                // Resets to the normal selector before calling back, so an edited row looks
                // unedited at once; the next bind draws it gray again if isEdit is still not N.
                infoLine.setBackgroundResource(R.drawable.item_selector);
                clickListener.onItemClick(view,this.position);
            }
        }
    }

    class ItemLongClickListener implements View.OnLongClickListener {
        int position = 0;
        public ItemLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View view) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(view,this.position);
            }
            // Returns true even with no callback set, so the long press is consumed and no click
            // follows it.
            return true;
        }
    }

    class UserNameClickListener implements View.OnClickListener {
        String userName = "";
        UserNameClickListener(String userName) {
            this.userName = userName;
        }

        @Override
        public void onClick(View v) {
            // context only builds the Intent; the start goes through the activity returned by
            // MyApplication.getActivity.
            Intent intent = new Intent(context, UFriendInfoActivity.class);
            intent.putExtra("userName", userName);
            MyApplication.getActivity().startActivity(intent);
        }
    }

    public interface OnItemClickCallback {
        void onItemClick(View v, int position);
    }
    public interface OnItemLongClickCallback {
        void onItemLongClick(View v, int position);
    }
}
