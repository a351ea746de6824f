/*
 * Receives WeChat SDK callbacks in a short-lived activity: both a fresh launch and a re-delivered
 * intent go to the handler returned by WeChatAuth.init, and an auth response reaches
 * WeChatAuth.onCallback as either a code or an error message before the activity finishes.
 */
package com.quarelix.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** 微信回调入口：把 SendAuth.Resp 交给 WeChatAuth，登录页轮询取走。 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatAuth.init(this).handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one.
        setIntent(intent)
        WeChatAuth.init(this).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) { finish() }

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) WeChatAuth.onCallback(resp.code, null)
            else WeChatAuth.onCallback(null, resp.errStr ?: "微信授权已取消")
        }
        finish()
    }
}
