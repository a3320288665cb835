/*
 * Activity that only shows the activity_msg layout, with no logic of its own.
 */
package at.obvenor.Ufrend;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import at.obvenor.R;

public class UMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
    }
}
