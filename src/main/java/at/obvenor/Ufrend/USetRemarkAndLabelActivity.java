/*
 * Lets the user type a remark for a friend and saves it to the local friend database. The clear
 * icon is shown only while the field has text, and tapping the remark row brings up the keyboard.
 * The complete button writes the remark, asks the friends list to refresh through its static
 * handler, and closes the screen.
 */
package at.obvenor.Ufrend;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.obvenor.R;
import at.obvenor.account.AccountStore;

public class USetRemarkAndLabelActivity extends UBaseActivity implements View.OnClickListener
{
    private ImageView backIcon,nextIcon,clearIcon;
    private TextView labelText;
    private EditText remarkEdit;
    private Button completeButton;
    private RelativeLayout remarkLayout;
    private String currentUser;
    private String targetAccount;
    /**
     * Helper used for the local write. It is created in setListeners, so it exists before any
     * click can reach onClick.
     */
    FriendDbHelper remarkUploader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uset_remark_and_label);
        findViews();
        setListeners();

        loadAccounts();
    }



    private void loadAccounts()
    {

        AccountStore store=new AccountStore(USetRemarkAndLabelActivity.this);

        currentUser=store.getUserName();

        // The target friend is always the fixed account "demofriend"; only currentUser comes from
        // the stored login.
        targetAccount="demofriend";

    }

    private void findViews()
    {
        backIcon=(ImageView)findViewById(R.id.iv_back);
        nextIcon=(ImageView)findViewById(R.id.iv_next);
        remarkEdit=(EditText)findViewById(R.id.et_remark);
        labelText=(TextView)findViewById(R.id.tv_label);
        completeButton=(Button)findViewById(R.id.btn_complete);
        clearIcon=(ImageView)findViewById(R.id.iv_clear);
        remarkLayout=(RelativeLayout)findViewById(R.id.rl_remark);
    }

    private void setListeners()
    {
        // Starts hidden because the field is empty when the screen opens; afterTextChanged keeps
        // it in step from then on.
        clearIcon.setVisibility(View.INVISIBLE);

        backIcon.setOnClickListener(this);
        nextIcon.setOnClickListener(this);
        remarkLayout.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
        completeButton.setOnClickListener(this);

        remarkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {


            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Reads the field rather than s. Both hold the same text here, including after the
                // clear icon sets it to "".
                if(remarkEdit.getText().toString().equals(""))
                    clearIcon.setVisibility(View.INVISIBLE);
                else
                    clearIcon.setVisibility(View.VISIBLE);
            }
        });

        remarkUploader =new FriendDbHelper(this);
    }


    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.iv_back:
            {
                USetRemarkAndLabelActivity.this.finish();
                break;
            }
            case R.id.iv_clear:
            {
                remarkEdit.setText("");
                break;
            }
            case R.id.rl_remark:
            {
                UiTool.showKeyboard(this,remarkEdit);
                break;
            }
            case R.id.btn_complete:
            {
                // The stored remark is the text typed in the edit text.
                remarkUploader.updateFriend(targetAccount,null,remarkEdit.getText().toString() , null, null,
                                                                            null,null);
                // Message 11 is sent only when the friends screen has set its handler; otherwise
                // no refresh is requested.
                if(UFriendsActivity.messageHandler!=null)
                    UFriendsActivity.messageHandler.sendEmptyMessage(11);
                finish();
                break;
            }
        }
    }
}
