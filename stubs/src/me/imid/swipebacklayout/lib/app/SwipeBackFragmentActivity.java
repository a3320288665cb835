// Stand-in for a SwipeBackLayout activity on FragmentActivity (me.imid.swipebacklayout.lib.app, not
// served). The app only derives its pay base activity from it and calls none of its members.
package me.imid.swipebacklayout.lib.app;

import androidx.fragment.app.FragmentActivity;

public class SwipeBackFragmentActivity extends FragmentActivity {
}
