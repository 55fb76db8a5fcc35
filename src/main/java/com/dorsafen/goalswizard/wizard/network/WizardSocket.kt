/*
 * Keeps one OkHttp WebSocket to the Wizard's server URL and turns incoming "sync" actions into
 * NetworkCommand values posted on a LiveData. connect opens the socket only when none is held, and
 * onOpen then sends an "init" message with the current account's ids, if there is an account.
 * disconnect closes and forgets the socket, while onFailure and onClosed clear the field so a
 * later connect can open a new one. Listener callbacks run on OkHttp threads, so results go out
 * through postValue.
 */
package com.dorsafen.goalswizard.wizard.network

import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.wizard.NetworkCommand
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class WizardSocket(wizard: Wizard): WebSocketListener() {

    companion object{
        /**
         * 1000 is the WebSocket normal-closure status code.
         */
        private const val DISCONNECT_CODE = 1000
        private const val DISCONNECT_REASON = ""
    }

    private var webSocket: WebSocket? = null
    private val okHttpClient = OkHttpClient.Builder()
        .build()
    private var request = Request.Builder().url(wizard.serverSocketURL).build()


    val networkCommandLiveData = MutableLiveData<NetworkCommand>()

    /**
     * Returns true only when this call requested a new socket, and false if one is already held or
     * newWebSocket throws.
     */
    fun connect(): Boolean {
        try {
            if (webSocket == null) {
                webSocket = okHttpClient.newWebSocket(request, this)
                return true
            }
        } catch (e: Exception) {

        }
        return false
    }

    fun disconnect() {
        try {
            webSocket?.close(DISCONNECT_CODE, DISCONNECT_REASON)
            webSocket = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Account.currentAccount()?.let { account ->
            val msg = JSONObject()
            msg.put("userId", account.serverId)
            msg.put("deviceId", account.pushSessionToken)
            msg.put("action", "init")

            webSocket.send(msg.toString())
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        // The identity check stops a callback from an older socket from clearing a newer one
        // opened after disconnect and connect.
        if (this.webSocket === webSocket) this.webSocket = null
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            if (text != null) {
                val msg = JSONObject(text)
                // Any action other than "sync" is ignored, and a missing "action" key or non-JSON
                // text throws into the catch below.
                if (msg.get("action") == "sync") {
                    networkCommandLiveData.postValue(NetworkCommand(0, null, "sync"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        if (this.webSocket === webSocket) this.webSocket = null
    }
}
