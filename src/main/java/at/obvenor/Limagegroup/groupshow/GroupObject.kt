/*
 * Holds the state of one page in the group pager: the page view and index, plus group name,
 * creator and favour/comment lists parsed from server JSON. The adapter fills it in two steps,
 * setGroupInfo first and setFavoursAndComments after, and each step reads only the first element
 * of a JSON array.
 */
package at.obvenor.Limagegroup.groupshow

import android.content.Context
import android.view.View
import at.obvenor.json.JsonParser
import com.google.gson.Gson

class GroupObject(context:Context?,view: View,position: Int) {
    private var position:Int = 0
    private var view: View? = null
    private var context: Context? = null
    private var groupName:String? = null
    private var createUser:String? = null
    private var favours: List<Map<String,Any>>? = null
    private var comment: List<Map<String,Any>>? = null

    private var initialFlags = 0
    private  var flags = initialFlags
    private val kind = 1

    init {
        this.context = context
        this.view = view
        this.position = position
    }

    fun getPosition():Int {return this.position}

    fun setGroupInfo(result:String) {
        val resultList = JsonParser.parseList<Map<String, Any?>>(result, Gson())
        if (resultList.size > 0) {
            val resultInfo = resultList[0]
            // A key missing from the map yields the string "null", because toString is called on a
            // nullable value; an empty array leaves both fields untouched.
            groupName = resultInfo["groupName"].toString()
            createUser = resultInfo["createUser"].toString()
        }
    }

    fun setFavoursAndComments(result: String) {
        val resultList = JsonParser.parseList<Map<String, Any?>>(result, Gson())
        if ( resultList.size > 0 ) {
            val resultInfo = resultList[0]
            favours = resultInfo["favours"] as List<Map<String, Any>>?
            comment = resultInfo["comment"] as List<Map<String, Any>>?
        }
    }

    fun reset() {}


}
