/*
 * Login screen that prefills the account and password saved after the last successful login and
 * posts them to the server's getUserInfo endpoint. Once the reply parses as JSON, it saves them,
 * starts UChatService and opens the friends list. The chat service is stopped before each attempt
 * and started again only on success.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import at.obvenor.R;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Map;

public class ULoginActivity extends AppCompatActivity {
    private EditText accountEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private String account;
    private String password;
    /**
     * Host and port are joined into the login URL, which uses plain http.
     */
    private String serverHost = "203.0.113.10";
    private String serverPort = "8080";

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ulogin);
        // The same preferences file that a successful login writes to, so the fields show the last
        // saved credentials.
        prefs = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        accountEdit = (EditText) findViewById(R.id.et_account);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        accountEdit.setText(prefs.getString("userName",""));
        passwordEdit.setText(prefs.getString("passWord",""));
        loginButton = (Button) findViewById(R.id.btn_login);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account = accountEdit.getText().toString();
                password = passwordEdit.getText().toString();
                login(account, password);
            }
        });
    }

    private void login(final String userName, String pwd) {
        // Any running chat service is stopped before the request; a failed login leaves it
        // stopped.
        stopService(new Intent(this, UChatService.class));

        String url = "http://" + serverHost + ":" + serverPort + "/getUserInfo";
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        params.put("password", pwd);
        new AsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final String res) {
                Gson gson = new Gson();
                try {
                    // Success depends only on whether Gson can read the reply as a JSON object,
                    // and the map itself is not read. A reply that fails to parse is shown as a
                    // toast.
                    Map resMap = gson.fromJson(res, Map.class);
                    SharedPreferences.Editor tempInfo = prefs.edit();
                    // Saves the account and password fields set in onClick, which match the
                    // arguments of this call; commit writes them before the service starts.
                    tempInfo.putString("userName", account);
                    tempInfo.putString("passWord", password);
                    tempInfo.commit();
                    startService(new Intent(ULoginActivity.this, UChatService.class));
                    startActivity(new Intent(ULoginActivity.this , UFriendsActivity.class));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), res, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Toast.makeText(ULoginActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
