/*
 * Receives push SDK callbacks for the client id, transmitted data, online state, command results,
 * and notification arrival or click. Each of these is forwarded to JavaScript through
 * GetuiBridgeModule.emit, using the callback's name as the event name. Nullable message fields
 * fall back to empty strings, so the emitted maps hold no null values. The client id is also
 * stored under client_id in the private getui_prefs preferences, so it can be read back outside
 * these callbacks.
 */
package com.vellatra.host.getui

import android.content.Context
import android.util.Log
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage
import com.vellatra.host.GetuiBridgeModule

class MallGetuiIntentService : GTIntentService() {
  /**
   * Only logged; no event is emitted for the service process id.
   */
  override fun onReceiveServicePid(context: Context, pid: Int) {
    Log.d(LOG_TAG, "onReceiveServicePid pid=$pid")
  }

  override fun onReceiveClientId(context: Context, clientid: String) {
    Log.d(LOG_TAG, "onReceiveClientId clientId=$clientid")
    Log.i(LOG_TAG, "GETUI_CID=$clientid")
    // apply writes in the background, so the stored id may not be on disk yet when the event is
    // emitted.
    context.getSharedPreferences("getui_prefs", Context.MODE_PRIVATE)
      .edit()
      .putString("client_id", clientid)
      .apply()
    GetuiBridgeModule.emit("onReceiveClientId", mapOf("clientId" to clientid))
  }

  override fun onReceiveMessageData(context: Context, msg: GTTransmitMessage) {
    // Decodes the raw payload bytes as UTF-8. A null payload becomes an empty string.
    val payload = msg.payload?.toString(Charsets.UTF_8) ?: ""
    Log.d(LOG_TAG, "onReceiveMessageData payload=$payload")
    GetuiBridgeModule.emit(
      "onReceiveMessageData",
      mapOf(
        "payload" to payload,
        "taskId" to (msg.taskId ?: ""),
        "messageId" to (msg.messageId ?: ""),
      ),
    )
  }

  override fun onReceiveOnlineState(context: Context, online: Boolean) {
    Log.d(LOG_TAG, "onReceiveOnlineState online=$online")
    GetuiBridgeModule.emit("onReceiveOnlineState", mapOf("online" to online))
  }

  override fun onReceiveCommandResult(context: Context, cmdMessage: GTCmdMessage) {
    // The action is sent in its string form; the result is the tag or alias command's outcome code.
    val action = cmdMessage.action.toString()
    Log.d(LOG_TAG, "onReceiveCommandResult action=$action")
    GetuiBridgeModule.emit(
      "onReceiveCommandResult",
      mapOf(
        "action" to action,
        "result" to (when (cmdMessage) {
          is SetTagCmdMessage -> cmdMessage.code
          is BindAliasCmdMessage -> cmdMessage.code
          is UnBindAliasCmdMessage -> cmdMessage.code
          else -> null
        } ?: ""),
      ),
    )
  }

  override fun onNotificationMessageArrived(context: Context, msg: GTNotificationMessage) {
    // Only the title is logged, while the content still goes to JavaScript.
    Log.d(LOG_TAG, "onNotificationMessageArrived title=${msg.title}")
    GetuiBridgeModule.emit(
      "onNotificationMessageArrived",
      mapOf(
        "title" to (msg.title ?: ""),
        "content" to (msg.content ?: ""),
        "taskId" to (msg.taskId ?: ""),
        "messageId" to (msg.messageId ?: ""),
      ),
    )
  }

  override fun onNotificationMessageClicked(context: Context, msg: GTNotificationMessage) {
    Log.d(LOG_TAG, "onNotificationMessageClicked title=${msg.title}")
    // Sends the same four fields as the arrival event, so listeners tell a click from an arrival
    // only by the event name.
    GetuiBridgeModule.emit(
      "onNotificationMessageClicked",
      mapOf(
        "title" to (msg.title ?: ""),
        "content" to (msg.content ?: ""),
        "taskId" to (msg.taskId ?: ""),
        "messageId" to (msg.messageId ?: ""),
      ),
    )
  }

  companion object {
    private const val LOG_TAG = "MallGetuiIntentService"
  }
}
