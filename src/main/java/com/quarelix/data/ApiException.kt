package com.quarelix.data

/**
 * API 异常。message 是一句用户可读中文（服务端中文直出 / 401 会话过期统一提示 / 429 太频繁 /
 * 网络统一提示），UI 层 catch 后可直接 toast；code 用于程序判断
 * （NETWORK 表示连不上服务器、HTTP_4xx 业务错误等）。
 */
class ApiException(val code: String, message: String) : Exception(friendly(code, message)) {
    companion object {
        /** 把接口返回的技术性 message 归一成中文（其余情况原样返回去掉首尾空白的 message） */
        fun friendly(code: String, raw: String): String {
            val m = raw.trim()
            // Checked before the message, so these codes always show the network text even when
            // the server sent its own Chinese message.
            if (code == "NETWORK" || code.startsWith("HTTP_5") || code == "HTTP_0") {
                return "网络不太稳定，请稍后重试"
            }
            if (code == "HTTP_401" || code == "SESSION_EXPIRED") return "登录已过期，请重新登录"
            if (code == "HTTP_429" || code == "TOO_MANY_REQUESTS") return "操作太频繁，请过一会儿再试"
            if (code == "HTTP_404") return "内容不存在或已被删除"
            // Only reached for other codes, so a blank message gets a generic retry prompt.
            if (m.isBlank()) return "操作失败，请重试"
            // 像 "ECONNREFUSED ..." / "timeout" 这种英文连接错误，也归为网络问题
            if (m.contains("ECONN") || m.contains("timeout", ignoreCase = true) || m.contains("Failed to connect")) {
                return "网络不太稳定，请稍后重试"
            }
            return m
        }
    }
}
