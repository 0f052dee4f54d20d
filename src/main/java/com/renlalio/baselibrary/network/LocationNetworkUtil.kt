package com.renlalio.baselibrary.network

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.BaseConstant
import java.net.URI

object LocationNetworkUtil {

    /**
     * Set, e.g. -Dlocation.server=http://127.0.0.1:8080, to send every request to that server,
     * keeping the path. Unset, the URLs stay as written.
     */
    private const val SERVER_KEY = "location.server"

    fun serverUrl(url: String): String {
        val server = System.getProperty(SERVER_KEY) ?: return url
        return server.trimEnd('/') + URI(url).rawPath
    }

    /**
     * Form POST queued on BaseConstant.volley; the reply text goes to response, an error text to
     * errorAction, both on the main thread. The returned request can be cancelled.
     */
    fun sendPost(
        url: String,
        params: Map<String, Any?>,
        response: (String) -> Unit,
        errorAction: (String) -> Unit
    ): StringRequest {
        val request = object : StringRequest(Request.Method.POST, serverUrl(url),
            Response.Listener { response(it) },
            Response.ErrorListener { errorAction(it.message ?: it.toString()) }) {
            override fun getParams(): Map<String, String> = params.mapValues { it.value.toString() }
        }
        BaseConstant.volley.add(request)
        return request
    }

    fun sendPostSecret(
        url: String,
        params: Map<String, Any?>,
        response: (String) -> Unit,
        errorAction: (String) -> Unit
    ): StringRequest = sendPost(url, params, response, errorAction)
}
