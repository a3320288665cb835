/*
 * Lets the user choose who can see a post: public (flag "Y"), private (flag "N" with no friends)
 * or selected friends (flag "N" with a list). onCreate reads both values from the intent. Two
 * checkbox listeners keep public and private exclusive. The friend picker's result replaces the
 * list, and the finish button returns the flag and list to the caller. updateFriendsText renders
 * the list as a short summary of names.
 */
package at.obvenor.Limagegroup.group

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import at.obvenor.Limagegroup.LAddFriendRightActivity
import at.obvenor.R
import at.obvenor.Ufrend.FriendDbHelper
import at.obvenor.Ufrend.UBaseActivity

class GroupWhoCanSeeActivity : UBaseActivity() {




    /**
     * Sent with the picker launch and matched in onActivityResult; it is always 0.
     */
    private  var requestCode = 0

    private var publicFlag: String = "N" //公开flag
    fun setPublicFlag(PublicFlag: String){
        publicFlag = PublicFlag
    }
    fun getPublicFlag():String {
        return publicFlag
    }

    private var selectFriend: ArrayList<String> = ArrayList<String>() //选择朋友

    fun getSelectFriend():ArrayList<String>{
        return selectFriend
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.g_activity_who_can_see)
        // Both extras must be present, as start supplies them; a missing one throws.
        publicFlag = intent.getStringExtra("publicFlag")!! //获取公开flag
        selectFriend = intent.getStringArrayListExtra("selectFriend")!! //获取选择朋友

        if (publicFlag == "Y") {
            findViewById<CheckBox>(R.id.public_cb).isChecked = true
        } else {
            //转换为姓名后显示前几个
            if (selectFriend.size == 0) {
                findViewById<CheckBox>(R.id.private_cb).isChecked = true
            } else {
                updateFriendsText(selectFriend)
            }
        }

        //公开和私人是互斥的选择
        findViewById<CheckBox>(R.id.public_cb).setOnCheckedChangeListener { buttonView, isChecked ->
            if (getPublicFlag() == "Y") {
                findViewById<CheckBox>(R.id.public_cb).isChecked = true
            } else {
                if (isChecked) { //选中公开
                    setPublicFlag("Y")
                    findViewById<CheckBox>(R.id.private_cb).isChecked = false
                    getSelectFriend().clear()
                    findViewById<TextView>(R.id.people_tv).text = ("")
                }
            }
        }
        // Private with no friends cannot be unchecked. Checking private from public or
        // selected-friends mode resets to plain private.
        findViewById<CheckBox>(R.id.private_cb).setOnCheckedChangeListener { buttonView, isChecked ->
            if (getPublicFlag() == "N" && getSelectFriend().size == 0) {
                //重新设定私有
                findViewById<CheckBox>(R.id.private_cb).isChecked = true
            } else {
                if (isChecked) { //选中私有
                    setPublicFlag("N")
                    findViewById<CheckBox>(R.id.public_cb).isChecked = false
                    getSelectFriend().clear()
                    findViewById<TextView>(R.id.people_tv).text = ""
                }
            }
        }
    }

     override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            if (data != null) {
                val list: ArrayList<*> =
                    data.getStringArrayListExtra("selectedFriend")!! //获取结果
                selectFriend.clear() //清空原来的数据

                selectFriend.addAll(list as Collection<String>) //添加到集合中
                // The flag must become "N" before public is unchecked; otherwise the public
                // listener would force public back on.
                setPublicFlag("N") //修改Flag为N
                findViewById<CheckBox>(R.id.private_cb).isChecked = selectFriend.size == 0
                findViewById<CheckBox>(R.id.public_cb).isChecked = false

                //转换为姓名后显示前几个
                updateFriendsText(selectFriend)
            }
        }
    }

     /**
      * Row clicks forward to their checkbox so the listeners above run. part_cl opens the picker
      * with the current list.
      */
     fun onClick(view: View) {
        when (view.id) {
            R.id.back_iv -> onBackPressed()
            R.id.public_cl -> findViewById<CheckBox>(R.id.public_cb)!!.performClick()
            R.id.private_cl -> findViewById<CheckBox>(R.id.private_cb)!!.performClick()
            R.id.part_cl -> {
                val intent = Intent(this, LAddFriendRightActivity::class.java)
                intent.putStringArrayListExtra("selectFriend", selectFriend)
                startActivityForResult(intent,requestCode)
            }
            R.id.finish_bt -> {
                val intent = Intent()
                intent.putExtra("publicFlag", publicFlag) //增加数据
                intent.putStringArrayListExtra("selectFriend", selectFriend)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            else -> {
            }
        }
    }

    /**
     * Shows at most the first two names, each truncated. With three or more names a count follows
     * between two strings. E.g. 5 friends gives "name1 name2 " + prefix + "5" + suffix.
     */
    private fun updateFriendsText(numbList: ArrayList<String>) {
        if (numbList.size == 0) {
            findViewById<TextView>(R.id.people_tv).text = ("")
            return
        }
        val friendDbHelper: FriendDbHelper = FriendDbHelper(this)
        val peopleList = friendDbHelper.getDisplayNames(this, numbList)
        val builder = StringBuilder()
        val size = Math.min(peopleList.size, 2)
        for (i in 0 until size) {
            val s = peopleList[i]
            val name = truncateName(s) //发送名字
            builder.append(name)
            // The space is skipped only after the final name, so with three or more names it
            // trails the second.
            if (i != peopleList.size - 1) {
                builder.append(" ")
            }
        }
        if (peopleList.size <= 2) {
            builder.append(this.getString(R.string.g_historylist_myview_who_can_see_private_t4_t5))
        } else {
            builder.append(this.getString(R.string.g_pengding_show_people_size_suffix))
            builder.append(peopleList.size)
            builder.append(this.getString(R.string.g_historylist_myview_who_can_see_private_t4_t7))
        }
        findViewById<TextView>(R.id.people_tv).text = (builder)
    }

    /**
     * Names over 10 characters become their first 9 plus "..", so 12 characters become 11; exactly
     * 10 are kept.
     */
    private fun truncateName(name: String ): String {
        var name:String = name
        try {
            if (name.length > 10) //大于10才需要截取
            {
                name = name.substring(0, 9) + ".."
            }
        } catch (e: Exception) {
        }
        return name
    }





    companion object {
        /**
         * Puts the same extra keys onCreate reads, and the result returns under the caller's
         * request code.
         */
        fun start(activity: Activity, publicFlag: String, selectFriendList: ArrayList<String>,requestCodeForWhoCanSee:Int) {
            val intent: Intent = Intent(activity, GroupWhoCanSeeActivity::class.java)
            intent.putExtra("publicFlag", publicFlag)
            intent.putStringArrayListExtra("selectFriend", selectFriendList)
            activity.startActivityForResult(intent,requestCodeForWhoCanSee)
        }
    }
}
