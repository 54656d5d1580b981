package com.selrenor.pos

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.cache.Db
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.stub.StubServer
import com.selrenor.pos.sync.SyncService
import kotlinx.coroutines.runBlocking

/** Test helpers: an emptied test cache (SELRENOR_DATA_DIR), and a signed-in client on a fresh stand-in server. */
object TestData {
    fun reset() {
        Db.init()
        Db.transaction { c ->
            c.createStatement().use { st ->
                for (t in listOf("config", "outbox", "shift", "products", "variants", "stock", "customers", "company")) {
                    st.executeUpdate("DELETE FROM $t")
                }
            }
        }
    }

    /** A client signed in as [username] and synced, as the login screen leaves it; close the server after. */
    class Signed(val server: StubServer, val api: ApiClient)

    fun signIn(username: String = "cajero", password: String = "${username}123", server: StubServer = StubServer.startInProcess()): Signed {
        reset()
        ConfigStore.serverUrl = server.baseUrl
        val api = ApiClient { ConfigStore.serverUrl }
        runBlocking {
            val login = api.login(username, password, 1)
            SessionStore.persist(login.token, login.expiresAt, login.session)
            SessionStore.session = login.session
            check(SyncService.fullSync(api).online)
        }
        return Signed(server, api)
    }
}
