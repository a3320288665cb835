/*
 * Lists the questions of one help category and opens the manual page for a tapped question.
 * onCreate finds the views and sets the back listener. showQuestions then parses the "question"
 * extra with Gson into maps, sets up a HelpQuestionAdapter with this activity as its listener, and
 * shows the first question's helpTypeContent as the heading. onItemClick builds the manual URL
 * from the tapped question's helpTypeId and helpQuestionId and starts HelpActivity.
 */
package at.obvenor.usetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.json.MapUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UHelpQuestionActivity extends UBaseActivity implements View.OnClickListener,HelpQuestionAdapter.OnItemClickListener {
    private ListView questionList;
    private TextView commonQuestionText;
    private HelpQuestionAdapter questionAdapter;
    /**
     * Replaced in showQuestions; onItemClick positions index this list.
     */
    private List<Map> questions = new ArrayList<>();
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ushelp_question_activity);

        //设置界面
        findViews();
        bindListeners();
        //加载问题列表
        showQuestions();
    }

    private void showQuestions() {
        Intent intent = getIntent();
        // UHelpCenterActivity sends this extra only when the category has more than one question,
        // so get(0) below finds an entry.
        String questionJson = intent.getStringExtra("question");
        questions = new Gson().fromJson(questionJson, new TypeToken<List<Map>>() {}.getType());

        questionAdapter = new HelpQuestionAdapter(currentActivity(),questions);
        questionAdapter.setListener(currentActivity());

        questionList.setAdapter(questionAdapter);
        // The heading comes from the first question's helpTypeContent, with "" passed as the
        // default.
        commonQuestionText.setText(MapUtil.getString(questions.get(0), "helpTypeContent", ""));
    }

    private void findViews() {
        //初始化控件
        questionList =  findViewById(R.id.lv_question_type);
        backButton =  findViewById(R.id.iv_back);
        commonQuestionText = findViewById(R.id.tv_common_question);
    }

    /**
     * The reference is read right after it is made, so this always returns the current instance.
     */
    private UHelpQuestionActivity currentActivity(){
        WeakReference<UHelpQuestionActivity> activityWeakReference = new WeakReference<>(UHelpQuestionActivity.this);
        UHelpQuestionActivity activity = activityWeakReference.get();
        return activity;
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
    }


    @Override
    public void onItemClick(int position) { //点击项
        // A missing or null id turns into "null", which leaves questionId out of the URL. For
        // example, helpTypeId 2 and helpQuestionId 7, read as doubles, give
        // "...?helpTypeId=2.0&questionId=7.0".
        String helpQuestionId = String.valueOf(questions.get(position).get("helpQuestionId"));
        String helpTypeId = String.valueOf(questions.get(position).get("helpTypeId"));

        Intent intent = new Intent(currentActivity(),HelpActivity.class);
        intent.putExtra("type",getString(R.string.help_help_center));
        intent.putExtra("url","https://www.manual-site.example/productManual/productManual.html?helpTypeId="+helpTypeId +
                (helpQuestionId.equals("null") ? "" : ("&questionId="+helpQuestionId)));

        startActivity(intent);
    }



    @Override
    public void onClick(View view) { //监听设置
        int id = view.getId();
        if (id == R.id.iv_back) { //返回
            finish();
        }
    }
}
