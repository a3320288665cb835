/*
 * Shows the add-friend screen and sends its back, contacts, scan and search rows to one click
 * handler. Scanning starts CaptureActivity for a result with request code 0. onActivityResult
 * reads the "codedContent" extra and turns it into an account with CommandParser. FriendDbHelper's
 * count for that account then decides whether the friend profile or the stranger profile opens.
 * initViews must run before initEvents, because initEvents attaches listeners to the views
 * initViews looks up and also creates the helper the scan result needs.
 */
package at.obvenor.Ufrend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import at.obvenor.R;

import zxing.android.CaptureActivity;

public class UAddFriendsActivity extends UBaseActivity implements View.OnClickListener {
      private ImageView backButton;                //返回
      private RelativeLayout addContactsLayout;    //添加手机联系人
      private RelativeLayout sweepToAddLayout;     //扫一扫添加
      private RelativeLayout searchLayout;         //搜索添加
      /**
       * Created in initEvents, so it is null until onCreate has run. Only onActivityResult uses
       * it.
       */
      private FriendDbHelper friendRequestHelper;

      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.u_activity_add_friends);
            initViews();
            initEvents();
      }

      private void initViews() {
            backButton = (ImageView)findViewById(R.id.iv_back);
            addContactsLayout = (RelativeLayout)findViewById(R.id.rl_add_contacts);
            sweepToAddLayout = (RelativeLayout)findViewById(R.id.rl_sweep_to_add);
            searchLayout = (RelativeLayout)findViewById(R.id.rl_search);
      }

      private void initEvents() {
            backButton.setOnClickListener(this);
            addContactsLayout.setOnClickListener(this);
            sweepToAddLayout.setOnClickListener(this);
            searchLayout.setOnClickListener(this);
            friendRequestHelper = new FriendDbHelper(this);
      }

      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // This branch handles only a successful result for request code 0, the scan started in
            // onClick, and then returns early. Any other result, including a cancelled scan, goes
            // to the superclass.
            if(resultCode == Activity.RESULT_OK){
                  if(requestCode == 0){
                        // If the result carries no extras, friendId stays empty. If reading the
                        // extras throws, for example when data is null, friendId becomes the
                        // failure text instead, and that text is then parsed like any other scan
                        // content.
                        String friendId = "";
                        try {
                              Bundle bundle = data.getExtras();
                              if(bundle != null) {
                                    friendId = bundle.getString("codedContent");  //扫描结果
                              }
                        } catch (Exception e) {
                              friendId = "识别失败！";
                        }
                        // An empty account from the parser counts as no user found and shows a
                        // toast instead of opening a profile.
                        String userName = CommandParser.extractUserId(friendId);
                        if(!userName.equals("")) {
                              // A non-zero count opens UFriendInfoActivity with the "userName" extra.
                              // A zero count opens UStrangerInfoActivity with "account" and a
                              // marker saying the request came from a code scan.
                              if(friendRequestHelper.getFriendCount(userName) != 0) {
                                    Intent intent = new Intent(this,UFriendInfoActivity.class);
                                    intent.putExtra("userName", userName);
                                    startActivity(intent);
                              } else {
                                    Intent intent = new Intent(this, UStrangerInfoActivity.class);
                                    intent.putExtra("account", userName);
                                    intent.putExtra("request_from", "request_from_code");
                                    startActivity(intent);
                              }
                        } else {
                              Toast.makeText(getApplicationContext(), "未扫描到用户信息", Toast.LENGTH_SHORT).show();
                        }
                        return;
                  }
            }
            super.onActivityResult(requestCode, resultCode, data);
      }

      @Override
      public void onClick(View view) {
            // Both back ids close the screen. The other cases match the row ids registered in
            // initEvents.
            switch (view.getId()) {
                  case R.id.iv_back:
                  case R.id.tv_back:
                        finish();
                        break;
                  case R.id.rl_add_contacts:
                        // The contacts row has no feature behind it and only shows the
                        // wait_for_development string.
                        String getString = getResources().getString(R.string.wait_for_development);
                        Toast.makeText(this, getString, Toast.LENGTH_SHORT).show();
                        break;
                  case R.id.rl_sweep_to_add:
                        Intent intent = new Intent(this,CaptureActivity.class);
                        // Request code 0 has to match the check in onActivityResult, or the scan
                        // result will not be handled there.
                        startActivityForResult(intent, 0);
                        break;
                  case R.id.rl_search:
                        // Search opens as a plain screen, so it returns no result here.
                        Intent addFriendIntent = new Intent(this,USearchToAddActivity.class);
                        startActivity(addFriendIntent);
                        break;
                  default:
            }
      }
}
