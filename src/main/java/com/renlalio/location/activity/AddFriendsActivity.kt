/*
 * Screen for sending a friend request by phone number or sharing an invite link through another
 * app. The number is either typed or picked from contacts: the contact path asks for
 * READ_CONTACTS, launches a phone picker, and onActivityResult writes a checked number into
 * inputPhoneNumber. The add button validates that field, then either hands off through
 * showAddFriendDialog and closes, or goes through vipFun and the addFriend confirmation sheet
 * before HomeViewModel.requestAddFriends. The share path gets a link from MyViewModel, confirms
 * through the same sheet, then sends it as plain text. userId comes from the UserInfo2 observer; a
 * null user starts login and closes the screen.
 */
package com.renlalio.location.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.yanzhenjie.permission.AndPermission
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.MyViewModel
import com.renlalio.location.vipFun

/**
 * The layout is chosen once, at construction, from PagerEnum.payAndFriendsNewSwitch, and both
 * layouts must hold every view id looked up below, or the first setOnClickListener call fails.
 */
class AddFriendsActivity : AppCompatActivity(if (PagerEnum.payAndFriendsNewSwitch) R.layout.activity_add_friends_new else R.layout.activity_add_friends) {

    /**
     * Written only by the UserInfo2 observer in onCreate, so it stays null until that observer
     * runs; the add button checks for this.
     */
    internal var userId: Int? = null

    companion object {

        /**
         * When showWechatDialog is true, initListener runs the share flow as soon as the screen
         * opens.
         */
        fun getIntent(context: Context, showWechatDialog: Boolean = false): Intent {
            val intent = Intent(context, AddFriendsActivity::class.java)
            intent.putExtra(SHOW_WECHAT, showWechatDialog)
            return intent
        }

        private const val SHOW_WECHAT = "wechat_sss"
        private const val PICK_PHONE_CODE = 999
        /**
         * Lives in the companion object, so the value outlives this activity; the add button sets
         * it just before finish().
         */
        val showAddFriendDialog by lazy { MutableLiveData<Boolean>() }
    }

    private val isShowWechatDialog by lazy { intent?.getBooleanExtra(SHOW_WECHAT, false) ?: false }
    internal val loadingDialog by lazy { LoadingDialog(this) }

    internal val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(this)[HomeViewModel::class.java]
    }

    internal val myViewModel: MyViewModel by lazy {
        ViewModelProvider(this)[MyViewModel::class.java]
    }

    /**
     * Built once per activity; the confirm button's listener is not set here but by each addFriend
     * call.
     */
    private val openWechatDialog by lazy {
        BottomSheetDialog(this).apply {
            setContentView(R.layout.dialog_open_wechat_tip)
            // Only the "_vivo" channel with freeuseSwitch on replaces the tip text; every other
            // case keeps the layout's text.
            if (BaseConstant.channel == "_vivo" && PagerEnum.freeuseSwitch) {
                findViewById<TextView>(R.id.wenan)?.text = "3、对方需要下载授权本软件才可定位,若对方没有下载本软件,建议您邀请对方下载。"
            }
            findViewById<View>(R.id.cancel)?.setOnClickListener {
                dismiss()
            }
        }
    }

    private val toContact by lazy {
        findViewById<View>(R.id.toContact)
    }

    private val addFriendBtn by lazy {
        findViewById<View>(R.id.addFriendBtn)
    }

    internal val inputPhoneNumber by lazy {
        findViewById<EditText>(R.id.inputPhoneNumber)
    }

    private val addWechatFriend by lazy {
        findViewById<View>(R.id.addWechatFriend)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null user_id, whether first or later, starts one-click login and closes this screen.
        UserInfo2.observe(this, Observer {
            this.userId = it?.user_id
            if (this.userId == null) {
                OneClickLogin(this).getLoginToken()
                finish()
            }
        })
        initListener()
    }

    /**
     * The positive button has an empty handler, so it only dismisses; Builder.show() makes a new
     * dialog on each call.
     */
    private val tipDialog by lazy {
        AlertDialog.Builder(this).setMessage("手机号码格式不正确").setPositiveButton("确定") { dialog, _ ->
        }
    }

    private fun initListener() {

        toContact.setOnClickListener {
            clickStatistics(BaseConstant.s21002_importaddressbook)
            AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.READ_CONTACTS)
                .onGranted {
                    // pick a phone number from the contacts
                    val intent = Intent(Intent.ACTION_PICK)
                    // Asking for Phone.CONTENT_TYPE makes the picker return a phone-data row, so
                    // the result has the NUMBER and DISPLAY_NAME columns read in onActivityResult.
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE;
                    startActivityForResult(intent, PICK_PHONE_CODE);
                }
                .onDenied {
                    toast(this, "缺少权限无法使用")
                }.start()

        }

        addFriendBtn.setOnClickListener {
            val inputId = userId
            if (inputId == null) {
                toast(this, "获取用户id失败")
                return@setOnClickListener
            }
            // Checks run blank, then non-digit, then length: "138 0013 8000" fails on the spaces,
            // and "1380013800" (10 digits) fails on length. Unlike the contact path, a typed
            // number need not start with '1'.
            val phoneNumber = inputPhoneNumber.text.toString()
            if (phoneNumber.isBlank()) {
                toast(this, "请输入手机号码")
                return@setOnClickListener
            } else if (phoneNumber.any { it < '0' || it > '9' }) {
                toast(this, "请输入正确的手机号")
                return@setOnClickListener
            } else if(phoneNumber.length!=11){
                toast(this, "请输入11位手机号码")
                return@setOnClickListener
            }

            clickStatistics(BaseConstant.s21001_location_addlocation)
            // Non-VIP users with alertSwitch on get no request; the flag is raised and the screen
            // closes.
            if (!UserInfo2.isVip() && PagerEnum.alertSwitch.state) {
                showAddFriendDialog.value = true
                finish()
                return@setOnClickListener
            }
            // Order is the VIP gate, then the confirmation sheet, then the request; both callbacks
            // dismiss the loading dialog.
            vipFun {
                addFriend {
                    loadingDialog.setTitleText("请稍后...").show()
                    homeViewModel.requestAddFriends(inputId, phoneNumber, {
                        toast(this, "好友申请信息发送成功")
                        loadingDialog.dismiss()
                    }, {
                        toast(this, it)
                        loadingDialog.dismiss()
                    })
                }
            }

        }

        addWechatFriend.setOnClickListener {
            clickStatistics(BaseConstant.s21003_add_wxfriend)
            vipFun {
                loadingDialog.show()
                // The success callback's argument is the share link; loading is dismissed before
                // the sheet appears, so the two are never shown together.
                myViewModel.requestShareLink({
                    loadingDialog.dismiss()
                    addFriend {
                        startActivity(Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, it)
                            type = "text/plain"
                        })
                    }
                }, {
                    loadingDialog.dismiss()
                    toast(this, it)
                })
            }

        }

        // Placed after the listeners are set, so performClick runs the share handler above.
        if (isShowWechatDialog) {
            addWechatFriend.performClick()
        }
    }

    /**
     * Each call replaces the confirm listener, so only the latest action runs; the sheet is
     * dismissed after the action has run.
     */
    internal fun addFriend(action: () -> Unit) {
        openWechatDialog.show()
        openWechatDialog.findViewById<View>(R.id.confirm)?.setOnClickListener {
            action()
            openWechatDialog.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_PHONE_CODE && resultCode == Activity.RESULT_OK) {

            val uri = data?.data
            if (uri != null) {
                // A null projection returns all columns of the picked row.
                val cursor = contentResolver.query(uri, null, null, null, null)
                // The moveToFirst result is ignored; on an empty cursor, getString throws and the
                // catch below shows a toast.
                cursor?.moveToFirst()
                if (cursor != null) {
                    try {
                        val name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                        val phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        iLog("$name,$phone", "选择了联系人")
                        // The formatted number must be 11 characters starting with '1':
                        // "13800138000" fills the field, while "02012345678" clears it and shows
                        // tipDialog.
                        val p = formatPhoneNum(phone)
                        if (p.length != 11 || p[0] != '1') {
                            inputPhoneNumber.setText("")
                            tipDialog.show()
                        } else {
                            inputPhoneNumber.setText(p)
                        }

                    } catch (e: Exception) {
                        toast(this, "获取手机号失败")
                    } finally {
                        // Runs on success and on failure, so the cursor is closed either way.
                        cursor.close()
                    }
                }
            }
        }
    }
}
