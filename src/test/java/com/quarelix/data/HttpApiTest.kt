/*
 * Each test starts StandInServer on port 0, so the OS picks a free port, which base reads after
 * start; the server is stopped afterwards. signIn logs in with the code that sendCode returns and
 * builds an HttpApi carrying the token. failure runs a block and returns the ApiException it must
 * throw.
 */
package com.quarelix.data

import com.quarelix.stub.StandInServer
import com.quarelix.stub.start
import com.quarelix.ui.AdminApi
import com.quarelix.ui.BASES
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** HttpApi (and AdminApi's base loop) against the backend stand-in, started in-process. */
class HttpApiTest {
    private lateinit var server: StandInServer
    private val base get() = "http://127.0.0.1:${server.port}"

    @Before fun up() { server = start(0) }
    @After fun down() { server.stop() }

    private suspend fun signIn(phone: String = "13900000001"): HttpApi {
        val guest = HttpApi(base, null)
        return HttpApi(base, guest.login(phone, guest.sendCode(phone)!!).token)
    }

    private suspend fun failure(block: suspend () -> Unit): ApiException =
        try { block(); fail("no ApiException"); throw AssertionError() } catch (e: ApiException) { e }

    @Test fun failureRepliesBecomeTheMessagesTheUiShows() = runBlocking {
        val api = signIn()
        api.addCart("p_tea1_s1", 1)
        val id = api.createOrder("a1", "").orderId
        api.pay(id)
        assertEquals("该订单当前不可支付", failure { api.pay(id) }.message)
        val e = failure { HttpApi(base, "made-up").me() }
        assertEquals("HTTP_401", e.code)
        assertEquals("登录已过期，请重新登录", e.message)
        assertEquals("CODE_INVALID", failure { HttpApi(base, null).login("13900000002", "000000") }.code)
    }

    @Test fun healthAndNetworkStateFollowTheServer() = runBlocking {
        // Binding port 0 and then closing the socket yields a port where nothing listens.
        val closed = ServerSocket(0).use { it.localPort }
        val states = mutableListOf<Boolean>()
        val off = HttpApi("http://127.0.0.1:$closed", null).apply { setOnNetworkState { states += it } }
        assertFalse(off.health())
        assertEquals("NETWORK", failure { off.home() }.code)
        val on = HttpApi(base, null).apply { setOnNetworkState { states += it } }
        assertTrue(on.health())
        on.categories()
        // Order: the failed health check and the failed home call report false, then the
        // successful health check and categories call report true.
        assertEquals(listOf(false, false, true, true), states)
    }

    @Test fun adminApiStopsAtTheFirstBaseThatRejectsTheToken() = runBlocking {
        var hits = 0
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { hits++; it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        val saved = BASES
        try {
            BASES = listOf(base, "http://127.0.0.1:${other.address.port}")
            try { AdminApi.account("made-up"); fail() } catch (e: IllegalStateException) { assertEquals("UNAUTHORIZED", e.message) }
            // The first base answers the made-up token with UNAUTHORIZED, so AdminApi never tries
            // the second server, which would reply 500; BASES is global, so it is restored in
            // finally.
            assertEquals(0, hits)
        } finally { BASES = saved; other.stop(0) }
    }
}
