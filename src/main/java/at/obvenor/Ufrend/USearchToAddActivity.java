/*
 * Searches the server for users by account and lists the matches. A search from the search icon or
 * the enter key goes through executeHttpTask. Its result arrives on the handler as message 1 (a
 * JSON list) or 2 (failure), and handleMessage refills the adapter's list. The handler is also
 * kept in a static field, so the static hideKeyboardDelayed, run during setup, can post message 3
 * after 200 ms to bring up the keyboard.
 */
package at.obvenor.Ufrend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.R;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class USearchToAddActivity extends UBaseActivity implements View.OnClickListener
{
    private ImageView backIcon,searchIcon;
    private EditText searchEdit;
    private ListView resultList;
    private List<Map> results=new ArrayList<>();
    private SearchResultAdapter adapter;
    /**
     * Static so that static code can reach the current screen's handler. ownHandler records which
     * handler this instance installed.
     */
    private static Handler handler;
    private Handler ownHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usearch_to_add);
        // createHandler must come before initAdapter, because initAdapter schedules work
        // that posts to handler.
        findViews();
        setListeners();
        createHandler();
        initAdapter();
    }



    private void createHandler()
    {
        ownHandler=new Handler(this::handleMessage);
        handler=ownHandler;
    }

    @Override
    protected void onDestroy()
    {
        if(ownHandler!=null)
            ownHandler.removeCallbacksAndMessages(null);
        // Queued messages are dropped first so none run after destruction. The static field is
        // then cleared only if it still points at this instance's handler, which leaves a newer
        // instance's handler in place.
        if(handler==ownHandler)
            handler=null;
        super.onDestroy();
    }

    private boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1:
            {
                String info=(String) msg.obj;
                // Results are built in a separate list and copied into results only after the
                // whole response parses, so a bad reply leaves the shown list intact.
                List<Map> resultList=new ArrayList<>();
                Gson gson=new Gson();
                try
                {
                    List<Map> temp= JsonParser.toMapList(info,gson);
                    for(int i=0;i<temp.size();i++)
                    {
                        Map map=temp.get(i);
                        String name= MapUtil.getString(map,"name","");
                        String nickname = MapUtil.getString(map,"nickname","");
                        // Each user is remapped for the adapter: the server's "name" becomes
                        // "account", "nickname" becomes "name", and vipLevel is stored as text,
                        // defaulting to "0".
                        String vipLevel = String.valueOf(MapUtil.getInt(map,"vipLevel",0));
                        Map user=new HashMap();
                        user.put("account",name);
                        user.put("name",nickname);
                        user.put("vipLevel",vipLevel);
                        resultList.add(user);
                    }

                    results.clear();
                    results.addAll(resultList);

                    adapter.notifyDataSetChanged();

                }
                catch (Exception e)
                {
                    // When parsing fails, the raw response text is shown instead, which covers
                    // plain-text replies from the server.
                    Toast.makeText(this,info,Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 2:
            {
                Toast.makeText(this,getString(R.string.search_user_failed),Toast.LENGTH_SHORT).show();
                break;
            }
            case 3:
            {
                UiTool.showKeyboard(this,searchEdit);
                break;
            }
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    private void findViews()
    {
        backIcon=(ImageView)findViewById(R.id.iv_back);
        searchEdit=(EditText)findViewById(R.id.et_search);
        searchIcon=(ImageView)findViewById(R.id.iv_search);
        resultList=(ListView)findViewById(R.id.lv_stranger);
    }

    private void setListeners()
    {
        backIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);

        searchEdit.setOnEditorActionListener(this::onEditorAction);
    }
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Only an enter key event triggers a search. A null event, as sent for an editor action
        // without a key, returns false.
        if(event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER)
        {
            // The key-down half is consumed without searching, so the search runs once, on key up.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                return true;
            }
            String account=searchEdit.getText().toString();
            if(!account.equals(""))
                searchAccount(account);
            else
                Toast.makeText(this,"输入不能为空",Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void initAdapter()
    {
        // The adapter is created once and shares the results list, so calling notifyDataSetChanged
        // after refilling results is enough to redraw.
        if(adapter==null)
            adapter=new SearchResultAdapter(this,results);

        resultList.setAdapter(adapter);

        execute(USearchToAddActivity::hideKeyboardDelayed);
    }

    private static void hideKeyboardDelayed()
    {
        try
        {
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // The static field is read once into a local, so a concurrent onDestroy that nulls it
        // cannot cause a null call between the check and the use.
        Handler h=handler;
        if(h!=null)
            h.sendEmptyMessage(3);
    }

    private void searchAccount(String account)
    {

        String url= ApiUrls.searchUserUrl;

        RequestParams params=new RequestParams();

        params.put("userName",account);

        // Codes 1 and 2 match the success and failure cases in handleMessage.
        executeHttpTask(url, params, handler, 1, 2);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.iv_back:
            {
                UiTool.hideKeyboard(USearchToAddActivity.this);
                USearchToAddActivity.this.finish();
                break;
            }
            case R.id.iv_search:
            {
                String account=searchEdit.getText().toString();
                if(!account.equals(""))
                    searchAccount(account);
                else
                    Toast.makeText(this,"输入不能为空",Toast.LENGTH_SHORT).show();
                break;
            }

        }
    }
}
