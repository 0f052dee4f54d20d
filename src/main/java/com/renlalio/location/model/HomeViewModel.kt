/*
 * Keeps the main screen's friend list as LiveData and sends the friend-management requests behind
 * it. Every list it publishes starts with one shared entry for the current user, built once in the
 * companion object, and then adds friends parsed from the server reply. Each request kind keeps
 * its last StringRequest in its own field, so calling the same method again cancels the earlier
 * request, and onCleared cancels anything still pending. The action methods report back only
 * through the success and failure callbacks the caller passes in. Only requestNotSeeFriends
 * changes data itself, by setting the friend's permission.
 */
package com.renlalio.location.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.bean.UserBean
import com.renlalio.location.fragment.LocationFragment
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * 主界面用到的数据处理等
 *
 */
class HomeViewModel : ViewModel() {
    //好友信息
    val userDataModel = MutableLiveData<List<UserBean>>(listOf(myselfUserBean))
    private val gson = Gson()
    /**
     * Each of these five fields holds the latest request of one kind. The matching method cancels
     * it before sending a new one, and onCleared cancels all of them.
     */
    private var friendRequest: StringRequest? = null
    private var reRemarks: StringRequest? = null
    private var delete: StringRequest? = null
    private var notSee: StringRequest? = null
    private var addFriend: StringRequest? = null

    fun requestFriendData(userId: Int) {
        // Cancelling first means only the newest list request can deliver, so an older, slower
        // reply cannot overwrite a newer list.
        friendRequest?.cancel()
        //获取后台信息
        friendRequest = LocationNetworkUtil.sendPostSecret("http://position.example/location/first/friendList",
            mapOf("user_id" to userId), { result ->
                iLog(this, result, "好友信息")
                val items = ArrayList<UserBean>()
                //将自己也添加到集合中
                items.add(myselfUserBean)
                try {
                    val jsonObject = JSONObject(result)
                    // 获取对象中的data数组
                    val jsonArray = jsonObject.getJSONArray("data")
                    for (i in 0 until jsonArray.length()) {
                        val objectString = jsonArray[i].toString()
                        // JSON null entries in data are skipped. For data [A, null, B] the
                        // published list is [self, A, B].
                        if (objectString != "null") {
                            items.add(
                                gson.fromJson(
                                    jsonArray.getString(i),
                                    UserBean::class.java
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // After a parse failure, entries read before it are kept and still published
                    // below. A reply with no data array yields just the self entry.
                    e.printStackTrace()
                }
                userDataModel.value = items
            }, { error ->
                //将自己的添加到集合中并更新
                val items = ArrayList<UserBean>()
                // A network error replaces any earlier friend list with the self entry alone.
                items.add(myselfUserBean)
                userDataModel.value = items
                eLog(this, error, "好友信息")
            })
    }

    /**
     * Gives the same result as the error path of requestFriendData: the list is reset to only the
     * self entry, without a network call.
     */
    fun resetData() {
        //将自己的添加到集合中并更新
        val items = ArrayList<UserBean>()
        items.add(myselfUserBean)
        userDataModel.value = items
    }

    /**
     * 申请修改备注
     */
    fun requestModifyRemarks(
        userId: Int, friendId: Int, newRemarks: String,
        successAction: () -> Unit, failAction: (failString: String) -> Unit
    ) {
        reRemarks?.cancel()
        reRemarks = LocationNetworkUtil.sendPostSecret("http://position.example/location/first/updateMark",
            mapOf("user_id" to userId, "fred_id" to friendId, "remark" to newRemarks), { result ->
                iLog(this, result, "修改备注")
                try {
                    val jsonObject = JSONObject(result)
                    // A reply counts as success only when code is 200. The msg field is read
                    // before the branch, so a reply without msg goes to the catch and reports the
                    // fixed failure text even when code is 200.
                    val success = jsonObject.getInt("code") == 200
                    val msg = jsonObject.getString("msg")
                    if (success) {
                        successAction.invoke()
                    } else {
                        failAction.invoke(msg)
                    }
                } catch (e: Exception) {
                    failAction.invoke("修改备注失败")
                    e.printStackTrace()
                }
            }, { error ->
                failAction.invoke("修改备注失败")
                eLog(this, error, "修改备注")
            })
    }

    /**
     * 删除好友，上传后台并更新好友集合
     */
    fun requestDeleteFriends(
        userId: Int,
        friendId: Int,
        successAction: () -> Unit,
        failAction: (failString: String) -> Unit
    ) {
        delete?.cancel()
        delete = LocationNetworkUtil.sendPostSecret("http://position.example/location/first/deleFriend",
            mapOf("user_id" to userId, "dele_id" to friendId), { result ->
                iLog(this, result, "删除好友")
                try {
                    val jsonObject = JSONObject(result)
                    val success = jsonObject.getInt("code") == 200
                    val msg = jsonObject.getString("msg")
                    if (success) {
                        successAction.invoke()
                    } else {
                        failAction.invoke(msg)
                    }
                } catch (e: Exception) {
                    failAction.invoke("删除好友失败")
                    e.printStackTrace()
                }
            }, { error ->
                failAction.invoke("删除好友失败")
                eLog(this, error, "删除好友")
            })
    }

    /**
     * “不看他”接口请求
     */
    fun requestNotSeeFriends(
        userId: Int,
        friend: UserBean,
        successAction: () -> Unit,
        failAction: (failString: String) -> Unit
    ) {
        notSee?.cancel()
        // The permission sent is the inverse of the current one and is worked out before the
        // request. If friendHavePermission() returns true, false is converted by permissionToInt
        // and sent.
        val value = !friend.friendHavePermission()
        val intValue = friend.permissionToInt(value)
        notSee = LocationNetworkUtil.sendPostSecret("http://position.example/location/first/alterPermit",
            mapOf("user_id" to userId, "fred_id" to friend.user_id, "permit" to intValue), { result ->
                iLog(this, result, "不看他")
                try {
                    val jsonObject = JSONObject(result)
                    val success = jsonObject.getInt("code") == 200
                    val msg = jsonObject.getString("msg")
                    if (success) {
                        //改变权限
                        friend.permission = value
                        successAction.invoke()
                    } else {
                        failAction.invoke(msg)
                    }
                } catch (e: Exception) {
                    failAction.invoke("设置\"不看他\"失败")
                    e.printStackTrace()
                }
            }, { error ->
                failAction.invoke("设置\"不看他\"失败")
                eLog(this, error, "不看他")
            })
    }

    /**
     * 申请添加好友
     */
    fun requestAddFriends(
        userId: Int,
        phoneNumber: String,
        successAction: () -> Unit,
        failAction: (failString: String) -> Unit
    ) {
        addFriend?.cancel()
        addFriend = LocationNetworkUtil.sendPostSecret("http://position.example/location/notice/sendInvite",
            mapOf("user_id" to userId, "fred_phone" to phoneNumber), { result ->
                iLog(this, result, "添加好友请求")
                try {
                    val jsonObject = JSONObject(result)
                    val success = jsonObject.getInt("code") == 200
                    val msg = jsonObject.getString("msg")
                    if (success) {
                        successAction.invoke()
                    } else {
                        failAction.invoke(msg)
                    }
                } catch (e: Exception) {
                    failAction.invoke("发送好友请求失败")
                    e.printStackTrace()
                }
            }, { error ->
                failAction.invoke("发送好友请求失败")
                eLog(this, error, "添加好友请求")
            })
    }

    /**
     * Cancels every pending request so that none of their callbacks, which hold the caller's
     * actions, run after this view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        friendRequest?.cancel()
        reRemarks?.cancel()
        delete?.cancel()
        notSee?.cancel()
        addFriend?.cancel()
    }

    companion object {
        //自己的位置信息
        val myselfUserBean: UserBean by lazy {
            // This runs once, on first access, which is when the first HomeViewModel builds
            // userDataModel. Location, address and time are captured only then and never
            // refreshed, so every later list reuses this snapshot.
            val location = LocationFragment.getLastLocation()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            val format = dateFormat.format(LocationFragment.getLastLocationTime())
            val userBean = UserBean()
            // The observer is registered once, with no lifecycle owner, so user_id follows every
            // later change to the user info for the life of the process. A null user info sets it
            // to 0. LiveData requires this call on the main thread.
            UserInfo2.userInfoLiveData.observeForever { userInfo ->
                userBean.user_id = userInfo?.user_id ?: 0
            }
            userBean.place_str = location?.address ?: "未知"
            userBean.remark = "我自己"
            // Without a last location, the place gets the fallback text and both coordinates are
            // the string "0".
            userBean.latitude = location?.latitude?.toString() ?: "0"
            userBean.longitude = location?.longitude?.toString() ?: "0"
            userBean.create_time = format
            userBean
        }
    }
}
