/*
 * Builds one list row per friend account, showing the friend's display name, avatar and how many
 * pictures that friend has provided in the current group. Picture lists come from the
 * pictureRecords maps, matched on their userName entry and decoded from the picturesJson string
 * with Gson. A boolean in the jointUnreadEdited preferences, keyed by group, current user and
 * friend, decides whether the count digits are drawn in red. Tapping a row clears that flag and
 * then hands the picture list to the registered callback, while the delete icon reports only the
 * row position through OnDeleteCallback.
 */
package at.obvenor.friends.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.obvenor.R;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.FriendAvatarLoader;
import at.obvenor.cleanup.DraftDbHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendPicAdapter extends BaseAdapter {
    /**
     * Account whose name gets the blue highlight; compared with equals against each row's account,
     * so a null here never matches.
     */
    private String selectedUser = "";
    private String currentUser = "";
    private String groupId = "";

    private List<String> friendAccounts = new ArrayList<>();
    /**
     * Each record must hold non-null userName and picturesJson values, since bindPictures calls
     * toString on both while scanning.
     */
    private List<Map> pictureRecords = new ArrayList<>();

    FriendDbHelper nameFormatter;
    private Context context;

    private OnDeleteCallback deleteCallback;
    private OnPicturesClickCallback picturesClickListener;

    private DraftDbHelper draftDb;
    private SharedPreferences prefs;

    public FriendPicAdapter(Context context, List<String> friendAccounts, List<Map> pictureRecords, String selectedUser, String currentUser, String groupId){
        this.context = context;
        this.friendAccounts = friendAccounts;
        this.pictureRecords = pictureRecords;

        this.selectedUser = selectedUser;
        this.currentUser = currentUser;
        this.groupId = groupId;

        nameFormatter = new FriendDbHelper(context);

        draftDb = new DraftDbHelper(context, "atimespace_picInfo_draft", null, 1);
        // Same preferences file the row click listener writes to; both must use the name
        // jointUnreadEdited for the red marker to be cleared.
        prefs = context.getSharedPreferences("jointUnreadEdited", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return friendAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return friendAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendPicHolder holder;

        // Child views are looked up only for a freshly inflated row; a recycled row carries its
        // holder in the tag, so the tag must be set before the view can be reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_friend_picture,null);
            holder = new FriendPicHolder();
            holder.name = (TextView) convertView.findViewById(R.id.friendName_tv);
            holder.countView  = (TextView)convertView.findViewById(R.id.select_pic_num);
            holder.avatar = (ImageView) convertView.findViewById(R.id.friendHead_iv);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_friend_iv);
            holder.addIcon = (ImageView) convertView.findViewById(R.id.addPic_iv);

            convertView.setTag(holder);
        } else {
            holder = (FriendPicHolder) convertView.getTag();
        }

        String account = friendAccounts.get(position);
        if (account.equals(selectedUser)) {
            holder.name.setTextColor(Color.rgb(87,197,248));
        } else {
            holder.name.setTextColor(Color.rgb(51,51,51));
        }
        String name = nameFormatter.getDisplayName(account);
        holder.name.setText(name);

        // A new loader is made on every bind, so a recycled row's avatar is reloaded for the
        // account now at this position.
        FriendAvatarLoader f = new FriendAvatarLoader(context,holder.avatar,account);
        f.load();

        bindPictures(convertView,holder,account);

        // The listener captures the position at bind time and is replaced on each bind, so a
        // recycled row reports its current position.
        holder.deleteIcon.setOnClickListener(new DeleteClickListener(position));

        return convertView;
    }

    private void bindPictures(View convertView,FriendPicHolder holder,String account) {
        // Starts empty, so an account with no matching record shows a count of 0 and passes an
        // empty list on click.
        ArrayList<String> pictures = new ArrayList<>();
        for (int i = 0; i < pictureRecords.size(); i ++) {
            String userName = pictureRecords.get(i).get("userName").toString();
            if (userName.equals(account)) {
                String picturesJson = pictureRecords.get(i).get("picturesJson").toString();
                Gson gson = new Gson();
                // Gson decodes into a raw List, so elements of a JSON string array arrive as
                // String; because of the break, the first matching record wins.
                pictures = (ArrayList<String>) gson.fromJson(picturesJson,List.class);
                break;
            }
        }
        final ArrayList<String> picList = pictures;
        String num = String.valueOf(pictures.size());
        // The key is groupId&currentUser&account, for example "g1&u1&u2". It must match the key
        // cleared in the click listener below.
        String draftKey = this.groupId + "&" + this.currentUser + "&" + account;
        boolean hasValue = prefs.getBoolean(draftKey,false);
        if (hasValue) {
            SpannableString span = new SpannableString("已提供" + num + "个文件");
            // Offset 3 is the length of the fixed three-character prefix, so the span covers only
            // the digits: for num "12" it runs from 3 to 5.
            span.setSpan(new ForegroundColorSpan(Color.rgb(230,0,18)), 3, 3+num.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.countView.setText(span);
        } else {
            holder.countView.setText("已提供" + num + "个文件");
        }

        // Replaced on each bind so the click uses this row's account and list; with no pictures
        // callback set, nothing happens, not even clearing the flag.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picturesClickListener != null) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("jointUnreadEdited", Context.MODE_PRIVATE).edit();
                    // Writes false rather than removing the key; the next bind reads false and
                    // draws plain text, matching the text set right away below.
                    editor.putBoolean(groupId + "&" + currentUser + "&" + account,false);
                    editor.apply();
                    holder.countView.setText("已提供" + num + "个文件");
                    picturesClickListener.onPicturesClick(picList,account);
                }
            }
        });
    }

    public void setDeleteCallback(OnDeleteCallback callback) {
        this.deleteCallback = callback;
    }
    public void setPicturesClickListener(OnPicturesClickCallback callback) {
        this.picturesClickListener = callback;
    }
    class FriendPicHolder {
        TextView name;
        TextView countView;
        ImageView avatar;
        ImageView deleteIcon;
        ImageView addIcon;
    }
    public interface OnDeleteCallback {
        void onDelete(int position);
    }
    public interface OnPicturesClickCallback {
        void onPicturesClick(ArrayList<String> picList,String friendAccount);
    }
    class DeleteClickListener implements View.OnClickListener {
        int position = 0;
        DeleteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if (deleteCallback != null) {
                deleteCallback.onDelete(position);
            }
        }
    }
}
