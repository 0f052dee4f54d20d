/*
 * Uploads files to an OSS bucket through one shared client. The client is built once, when the
 * object is first used, from BaseConstant.context with fixed timeouts and retries. pushFile then
 * names each upload by time and image type and sends it asynchronously. It reports the bucket and
 * key through the given callbacks.
 */
package com.renlalio.location

import android.content.Context
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.ImageFormatUtil
import com.renlalio.baselibrary.utils.dLog
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Locale

object OSSUtils {
    private val oss: OSSClient
    private const val bucket = "locationfairy"

    /**
     * Lazy, so it is created on the first pushFile call and reused for every later one.
     */
    private val simpleDateFormat by lazy {
        SimpleDateFormat("yyyyMMddHHmmss",Locale.CHINA)
    }
    init {
        oss = initOSS(BaseConstant.context)
    }

    private fun initOSS(context: Context): OSSClient {
        // The backend setting of LocationNetworkUtil points the endpoint at that server too.
        val endpoint: String = LocationNetworkUtil.serverUrl("https://oss-cn-shenzhen.aliyuncs.com")
        val accessKeyId: String = "YOUR_ACCESS_KEY_ID"
        val accessKeySecret: String = "YOUR_ACCESS_KEY_SECRET"

        val credential =  OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret,"")
        val conf = ClientConfiguration()
        // 15,000 ms for both connecting and socket reads, with at most 5 requests at once and 2
        // retries per failure.
        conf.connectionTimeout = 15 * 1000 // 连接超时
        conf.socketTimeout = 15 * 1000 // socket超时
        conf.maxConcurrentRequest = 5 // 最大并发请求数
        conf.maxErrorRetry = 2 // 失败后最大重试次数
        return OSSClient(context.applicationContext, endpoint, credential, conf)
    }

    /**
     * 上传文件到oss服务器
     * @param successAction 回调 （bucket，ossPath）
     */
    fun pushFile(file: File, successAction: (String, String) -> Unit, failAction: () -> Unit): OSSAsyncTask<*> {
        val now = System.currentTimeMillis()
        // The key is folder/stamp_ms.type. For a time in millis ending in 123, it is the folder, a
        // 14-digit yyyyMMddHHmmss stamp, then _123, then the type ImageFormatUtil reports for the
        // file's stream. The last three digits add the milliseconds the stamp lacks.
        val path = "飞速定位" +"/" + simpleDateFormat.format(now) +"_" + now.toString().takeLast(3)+ "." + ImageFormatUtil.getPicType(
            FileInputStream(file))
        val put = PutObjectRequest(bucket, path, file.absolutePath)
        put.progressCallback = OSSProgressCallback { _, currentSize, totalSize ->
            dLog(this,"currentSize: $currentSize totalSize: $totalSize","上传进度")
        }
        // Returns at once; the returned task lets the caller cancel or wait on the upload.
        return oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                iLog(this, "文件上传成功,bucket:${bucket},servicePath:${path}")
                // The callback receives the key with a leading slash added, unlike the key sent in
                // the request.
                successAction(bucket, "/${path}")
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientExcepion: ClientException?,
                serviceException: ServiceException?,
            ) {
                // Called first, before logging; either exception may be null, so each is logged
                // only when present.
                failAction()
                clientExcepion?.let {
                    eLog(this, it.stackTraceToString())
                }
                serviceException?.let {
                    eLog(
                        this,
                        "ErrorCode:${it.errorCode},RequestId:${it.requestId},HostId:${it.hostId},RawMessage:${it.rawMessage},"
                    )
                }

            }
        })
    }


}
