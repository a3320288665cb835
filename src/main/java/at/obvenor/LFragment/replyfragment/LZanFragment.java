/*
 * Loads the timeline messages of type "type_zan" from the local timeline database and shows them
 * in a list through ReplyAdapter, together with the signed-in account read from shared
 * preferences.
 */
package at.obvenor.LFragment.replyfragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import at.obvenor.LCustomClass.database.TimeLineDbHelper;
import at.obvenor.LMyViewClass.LMyListView;
import at.obvenor.R;
import at.obvenor.Ufrend.EmojiItem;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.timeline.ReplyAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LZanFragment
        extends Fragment
{
    View       rootView;
    LMyListView        listView;
    FriendDbHelper     dataHelper;
    /**
     * Rows given to ReplyAdapter. It is cleared and refilled each time the view is created.
     */
    List<Map> likeList = new ArrayList();
    private List<EmojiItem> friendList = new ArrayList();
    private String                     zanOwner     = "";
    List<Map> likeMaps = new ArrayList();
    private String userName = "";
    private String userNameOther = "";
    
    public LZanFragment() {}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reply_list,container,false);
        listView = (LMyListView) rootView.findViewById( R.id.listView);
        SharedPreferences localSharedPreferences = getContext().getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = localSharedPreferences.getString("userName", "");
        userNameOther = localSharedPreferences.getString("userNameOther", "");
        ((LinearLayout.LayoutParams)listView.getLayoutParams()).bottomMargin = 0;
        dataHelper = new FriendDbHelper(getContext());
        // Friend rows plus your own row, built the same way as in the comment list.
        likeMaps = dataHelper.getFriends(userName);
        likeMaps.add(dataHelper.getSelfInfo());
        likeList.clear();
        // Every stored timeline message is read, and only likes are kept.
        for (Map msg : new TimeLineDbHelper(getContext(), "atimespace_timeline", null, 2).queryMsgs()) {
            if ("type_zan".equals(msg.get("type"))) {
                likeList.add(msg);
            }
        }
        // Receives the filtered likes and the signed-in account. The first argument is passed as
        // null.
        listView.setAdapter(new ReplyAdapter(null, getContext(), likeList, userName));
        return rootView;
    }

}
