/*
 * Shows the signed-in user's emergency contacts, lets them add one by typing or picking from the
 * phone's contacts, delete one after a confirmation, and send a help request. Contact lists come
 * from UrgentViewModel: once whenever UserInfo2 emits a user, and again through updateUrgentList
 * after each successful add or delete, with initUrgentList rebuilding the rows each time. The
 * contact picker and the add dialog are linked through the phoneCall callback, which is set when
 * the picker launches and invoked from onActivityResult with the chosen number. Dialogs are
 * created lazily and reused, so their state persists between openings.
 */
package com.renlalio.location.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.yanzhenjie.permission.AndPermission
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.bean.UrgentBean
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.UrgentViewModel
import com.renlalio.location.vipFun

/**
 * Description:紧急联系人fragment
 */
class UrgentFragment : Fragment(R.layout.fragment_urgent) {

    companion object{
        /**
         * Request code for the contact picker; onActivityResult handles only results carrying this
         * code.
         */
        private const val TO_CONTACTS_CODE = 12
    }

    /**
     * Set just after the picker launches and read in onActivityResult; it is cleared only when the
     * pick is cancelled, so after a completed pick it stays until the next launch replaces it.
     */
    private var phoneCall:((String)->Unit)? = null

    private val urgentViewModel by lazy {
        // Obtained from the activity's provider, so the instance lives in the activity's store and
        // survives this fragment's view being recreated.
        ViewModelProvider(requireActivity()).get(UrgentViewModel::class.java)
    }
    /**
     * One loading dialog serves add, delete, send and refresh; each caller sets its title before
     * showing it.
     */
    private val loadingDialog by lazy { LoadingDialog(requireContext()) }
    //添加紧急联系人的弹窗
    private val addUrgentDialog:Dialog by lazy{
        // Built on first use and then reused, so the edit text keeps its last contents between
        // openings.
        Dialog(requireContext()).apply {
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT,ConstraintLayout.LayoutParams.WRAP_CONTENT)

            setContentView(R.layout.dialog_add_urgent)

            val editText = findViewById<EditText>(R.id.urgentEditText)
            val xxView = findViewById<ImageView>(R.id.xxView)
            xxView.setOnClickListener {
                editText.setText("")
            }
            findViewById<View>(R.id.urgentAddBtn).setOnClickListener {
                clickStatistics(BaseConstant.s50002_urgent_add)//记录
                activity?.vipFun{
                    val userId = getUserId()
                    if(userId != null){
                        val phone = editText.text.toString()
                        //检测输入的手机号码是否合法
                        if(phone.any { it !in '0'..'9'} || phone.length != 11){
                            toast("请输入11位手机号码")
                            return@vipFun
                        }
                        // The dialog closes before the request, and its text is not cleared, so
                        // after a failure reopening it shows the same number.
                        dismiss()//关闭当前添加紧急联系人的弹窗
                        loadingDialog.setTitleText("添加中...").show()
                        // On success the list is reloaded from the server instead of appending the
                        // number locally.
                        urgentViewModel.requestAddUrgent(userId,phone,{
                            loadingDialog.dismiss()
                            toast("添加成功")
                            updateUrgentList()//刷新紧急联系人列表
                        },{
                            loadingDialog.dismiss()
                            toast(it)
                        })
                    }else{
                        toast("获取用户信息失败")
                    }
                }
            }
            findViewById<View>(R.id.phoneFriends).setOnClickListener {
                clickStatistics(BaseConstant.s50003_address)//记录
                //启动手机通讯录
                AndPermission.with(this@UrgentFragment)
                    .runtime()
                    .permission(android.Manifest.permission.READ_CONTACTS)
                    .onDenied {
                        toast("无法访问通讯录")
                    }.onGranted {
                        val intent = Intent(Intent.ACTION_PICK)
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE;
                        // startActivityForResult returns at once and the result arrives later in
                        // onActivityResult, so the phoneCall assignment below has already run by
                        // then.
                        startActivityForResult(intent, TO_CONTACTS_CODE)
                        //传递给onActivityResult用于输入框设置
                        this@UrgentFragment.phoneCall = {
                            if(it.length != 11){
                                // onActivityResult passes an empty string for a rejected pick,
                                // which also lands here, so that case shows this toast in addition
                                // to the one there.
                                toast("手机号码格式不正确")
                            }else{
                                editText?.setText(it)
                            }
                        }
                    }.start()
            }
            editText.addTextChangedListener(object :TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // Keeps the clear button in step with the text: hidden when the field is empty,
                // shown otherwise.
                override fun afterTextChanged(s: Editable?) {
                    if(s?.toString().isNullOrEmpty()){
                        xxView.visibility = View.GONE
                    }else{
                        xxView.visibility = View.VISIBLE
                    }
                }

            })
        }
    }
    //付费提示的弹窗
    private val tipPayDialog by lazy {
        PayTipDialog(requireContext(),PayTipDialog.PayTipType.location)
    }
    private val homeActivityViewModel: HomeActivityViewModel by lazy {
        // The factory builds the model by reflection through a constructor taking
        // ComponentActivity, passing the host activity; without such a constructor getConstructor
        // throws NoSuchMethodException. The instance is cached in this fragment's store.
        ViewModelProvider(this,object :ViewModelProvider.Factory{
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return modelClass.getConstructor(ComponentActivity::class.java).newInstance(requireActivity())
            }
        }).get(HomeActivityViewModel::class.java)
    }
    //确认是否删除紧急联系人的弹窗
    private val deleteConfirmDialog:AlertDialog.Builder by lazy{ AlertDialog.Builder(requireContext())
            .setNegativeButton("取消", DialogInterface.OnClickListener { _, _ ->

            })
            .setMessage("确定要删除该紧急联系人吗？")
    }

    @SuppressLint("Recycle")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to the view lifecycle, so the observer stops when the view is destroyed. A null
        // user shows the empty state; every non-null emission triggers a fresh list request.
        UserInfo2.observe(viewLifecycleOwner
        ) { userInfo ->
            if (userInfo == null) {
                initUrgentList(listOf())
            } else {
                //请求紧急联系人
                urgentViewModel.requestGetUrgentList(
                    userInfo.user_id,
                    successAction = {
                        initUrgentList(it)//将紧急联系人加载到视图
                    },
                    failAction = {
                        toast(it)
                    })
            }
        }

        initListener()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the login prompt reappears each time the fragment returns
        // without a user id.
        if(UserInfo2.userInfo?.user_id == null)
            homeActivityViewModel.showLoginDialog(requireActivity())
    }

    /**
     * 注册监听
     */
    private fun initListener(){
        //添加紧急联系人按钮
        requireView().findViewById<LinearLayout>(R.id.addUrgent).setOnClickListener {
            clickStatistics(BaseConstant.s50001_urgent_button_click)//记录
            // The add dialog is shown only from inside both the pay-tip callback and the vipFun
            // callback.
            tipPayDialog.showVipAction{
                activity?.vipFun {  addUrgentDialog.show() }
            }

        }
        requireView().findViewById<LinearLayout>(R.id.sendHelp).setOnClickListener {
            clickStatistics(BaseConstant.s50004_help)//记录

            // The row count that initUrgentList leaves behind serves as the non-empty check, so no
            // help request is sent until a non-empty list has been loaded.
            val listView = requireView().findViewById<LinearLayout>(R.id.listView)
            if(listView.childCount <= 0){
                toast("请先添加紧急联系人")
                return@setOnClickListener
            }
            tipPayDialog.showVipAction{
                activity?.vipFun {
                    val userId = getUserId()
                    if(userId != null){
                        loadingDialog.setTitleText("发送中").show()
                        urgentViewModel.requestSendHelp(userId,{
                            toast("发送成功")
                            loadingDialog.dismiss()
                        },{
                            toast(it)
                            loadingDialog.dismiss()
                        })
                    }else{
                        toast("获取用户信息失败")
                    }
                }
            }
        }
    }

    @SuppressLint("Range")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == TO_CONTACTS_CODE){
            if(resultCode == Activity.RESULT_OK){
                //选取了联系人
                val uri = data?.data
                if(uri != null){
                    val resolver:ContentResolver = requireContext().contentResolver
                    // A null projection returns all columns; only the first row is read.
                    val cursor = resolver.query(uri,null,null,null,null)
                    cursor?.moveToFirst()
                    if(cursor != null){
                        val userName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
                        // The picker was limited to phone items, so the returned row is a phone
                        // data row, and DATA1 holds its number.
                        val userNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1))
                        iLog("$userName,$userNumber","选择了联系人")
                        cursor.close()
                        //检测是不是一个有效手机号
                        val phone = userNumber.formatPhoneNum()
                        // Only an eleven-character result starting with '1' is accepted:
                        // "12345678901" passes, "02345678901" is rejected and an empty string is
                        // sent to phoneCall.
                        if(phone.length == 11 && phone[0] == '1'){
                            //有效
                            phoneCall?.invoke(phone)
                        }else{
                            //无效
                            phoneCall?.invoke("")
                            toast("手机号格式不正确")
                        }
                    }
                }
            }else{//取消选择
                // Clearing the callback on cancel means a later result for this code does nothing
                // until the picker is launched again.
                phoneCall = null
            }
        }
    }

    /**
     * 更新紧急联系人列表
     */
    private fun updateUrgentList(){
        // The user id is read at call time; a missing id only shows a toast, and no request is
        // made.
        val userId = getUserId()
        if(userId != null){
            loadingDialog.setTitleText("更新紧急联系人...").show()
            //从服务端请求紧急联系人列表
            urgentViewModel.requestGetUrgentList(userId,{
                initUrgentList(it)
                loadingDialog.dismiss()
            },{
                loadingDialog.dismiss()
                toast(it)
            })
        }else{
            toast("获取用户信息失败")
        }
    }

    /**
     * 添加紧急联系人视图
     */
    private fun initUrgentList(data:List<UrgentBean>){
        val urgentViewSwitcher = requireView().findViewById<ViewSwitcher>(R.id.urgentViewSwitcher)
        //当前显示的视图与列表是否为空不相符时切换
        if((urgentViewSwitcher.currentView == requireView().findViewById<LinearLayout>(R.id.listView)) xor data.isNotEmpty()){
            requireView().findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).showNext()
        }

        // Rows are rebuilt from scratch, so repeated refreshes never duplicate entries.
        requireView().findViewById<LinearLayout>(R.id.listView).removeAllViews()
        for (index in data.indices){
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.item_urgent,  requireView().findViewById<LinearLayout>(R.id.listView),false)
            view.findViewById<TextView>(R.id.urgentLabel).text = data[index].fred_phone
            requireView().findViewById<LinearLayout>(R.id.listView).addView(view)

            // Each row's listener captures its own index into this call's data, and the user id is
            // read again when the row is clicked.
            view.findViewById<View>(R.id.urgentDelete).setOnClickListener {//删除按钮
                val userId = getUserId()
                if(userId != null){
                    // setPositiveButton replaces the listener from any earlier click on the shared
                    // builder, and show() creates a new dialog each time.
                    deleteConfirmDialog.setPositiveButton("确定",DialogInterface.OnClickListener { _, _ ->
                        loadingDialog.setTitleText("请稍后...").show()
                        // The contact is identified for deletion by the same fred_phone value
                        // shown in the row label.
                        urgentViewModel.requestDeleteUrgent(userId,data[index].fred_phone,{
                            //成功
                            loadingDialog.dismiss()
                            updateUrgentList()
                        },{
                            loadingDialog.dismiss()
                            toast(it)
                        })

                    }).show()
                }else{
                    toast("获取用户信息失败")
                }
            }
        }
    }

    /**
     * Null whenever no user info is loaded; callers treat null by showing a toast, and no request
     * is made.
     */
    private fun getUserId():Int? = UserInfo2.userInfo?.user_id
}
