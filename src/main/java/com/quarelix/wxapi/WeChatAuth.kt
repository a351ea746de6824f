/*
 * Keeps one lazily created WeChat API and the outcome of the latest login request. startLogin
 * clears earlier results and sends an auth request, onCallback stores the returned code or error,
 * and consumeCode hands the code out only once.
 */
package com.quarelix.wxapi

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** Holds the WeChat API and the result of the pending login callback. */
object WeChatAuth {
    const val APPID = "YOUR_WECHAT_APP_ID"

    private var api: IWXAPI? = null

    /** 登录回调收到的 code */
    var pendingCode: String? = null
        private set
    /** 登录回调收到的错误信息 */
    var pendingError: String? = null
        private set

    /**
     * Returns the cached instance after the first call, so later contexts are ignored, and
     * registration with APPID happens only once.
     */
    fun init(context: Context): IWXAPI {
        val existing = api
        if (existing != null) return existing
        val next = WXAPIFactory.createWXAPI(context.applicationContext, APPID, true)
        next.registerApp(APPID)
        api = next
        return next
    }

    fun isInstalled(context: Context): Boolean = init(context).isWXAppInstalled

    fun startLogin(context: Context, state: String = "quarelix"): Boolean {
        val wxApi = init(context)
        // Returns false without sending when WeChat is missing, which leaves earlier results
        // untouched.
        if (!wxApi.isWXAppInstalled) return false
        pendingCode = null
        pendingError = null
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        }
        return wxApi.sendReq(req)
    }

    fun onCallback(code: String?, error: String?) {
        pendingCode = code
        pendingError = error
    }

    fun consumeCode(): String? {
        val code = pendingCode
        pendingCode = null
        return code
    }
}
