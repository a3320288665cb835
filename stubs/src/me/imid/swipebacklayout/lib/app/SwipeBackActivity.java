// Stand-in for SwipeBackLayout's SwipeBackActivity (me.imid.swipebacklayout.lib.app, not served). The
// app only derives its base activity from it and calls none of its members.
package me.imid.swipebacklayout.lib.app;

import androidx.appcompat.app.AppCompatActivity;

public class SwipeBackActivity extends AppCompatActivity {
}
