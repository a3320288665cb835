/*
 * Opens the group viewer and, for the local user type, fills its ViewPager with a
 * GroupPagerAdapter over group ids passed in the intent.
 */
package at.obvenor.Limagegroup.groupshow

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.viewpager.widget.ViewPager
import at.obvenor.R
import at.obvenor.Ufrend.UBaseActivity

class NewGroupShowActivity : UBaseActivity() {
    private var groupIdList: List<String>? = null
    private var groupUserType: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_group_show)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        groupUserType = intent.getStringExtra("lookGroupUserType")
        // Only "lookGroupUserLocal" sets up the pager; the other three listed types, and any
        // unlisted or missing value, leave the pager without an adapter.
        when (groupUserType) {
            "lookGroupUserTimeline",
            "lookGroupUserScan",
            "lookGroupBindCode" -> {}
            "lookGroupUserLocal" -> {
                groupIdList = intent.getStringArrayListExtra("groupIDList")
                // Without the id list no adapter is set; the cast holds because
                // getStringArrayListExtra returns an ArrayList.
                if (groupIdList != null) {
                    val groupViewPager = findViewById<ViewPager>(R.id.group_view_pager)
                    groupViewPager.adapter = GroupPagerAdapter(this, groupIdList as ArrayList<String>)
                }
            }
        }
    }

    fun onClickBack(view: View?) {super.onBackPressed()}

    fun onClick(view: View?) {
        view?: return
        when (view.id) {}
    }
}
