/*
 * Calls the Getui push service's callbacks directly. The test checks that each callback reaches
 * JavaScript as an event named after it, and that the received client id is stored for
 * getClientId. The activity is launched first so that emit finds an active React instance. The
 * second test destroys it and checks that events are then dropped.
 */
package com.vellatra.host

import com.facebook.react.bridge.ReadableMap
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.vellatra.host.getui.MallGetuiIntentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GetuiTest {
  private val controller = JsHost.launch()
  /**
   * create runs the service's onCreate without starting it, so its callbacks can be called as
   * plain methods.
   */
  private val service = Robolectric.buildService(MallGetuiIntentService::class.java).create().get()

  private fun clientId() =
    JsPromise().also { JsHost.module<GetuiBridgeModule>("GetuiBridgeModule").getClientId(it) }.resolved

  @Test
  fun pushCallbacksStoreTheClientIdAndReachJs() {
    // Before any callback nothing is stored, so the id resolves as the empty string.
    assertEquals("", clientId())
    service.onReceiveClientId(service, "cid-42")
    service.onReceiveMessageData(service, GTTransmitMessage("task-1", "msg-1", "{\"sku\":\"A1\"}".toByteArray()))
    service.onReceiveOnlineState(service, true)
    service.onReceiveCommandResult(service, SetTagCmdMessage(10009, "20001"))
    service.onNotificationMessageClicked(service, GTNotificationMessage("task-2", null, "Sale", "50% off"))
    assertEquals("cid-42", clientId())

    // associate keeps first-seen key order, so the next line checks the callbacks' order; a
    // repeated name would keep only its last payload.
    val events = JsHost.events.associate { (name, data) -> name to data as ReadableMap }
    assertEquals(listOf("onReceiveClientId", "onReceiveMessageData", "onReceiveOnlineState", "onReceiveCommandResult", "onNotificationMessageClicked"), events.keys.toList())
    assertEquals("cid-42", events.getValue("onReceiveClientId").getString("clientId"))
    assertEquals("{\"sku\":\"A1\"}", events.getValue("onReceiveMessageData").getString("payload"))
    assertEquals("msg-1", events.getValue("onReceiveMessageData").getString("messageId"))
    assertTrue(events.getValue("onReceiveOnlineState").getBoolean("online"))
    assertEquals("10009", events.getValue("onReceiveCommandResult").getString("action"))
    assertEquals("20001", events.getValue("onReceiveCommandResult").getString("result"))
    assertEquals("Sale", events.getValue("onNotificationMessageClicked").getString("title"))
    // A null message id must reach JavaScript as "" rather than null.
    assertEquals("", events.getValue("onNotificationMessageClicked").getString("messageId"))
  }

  @Test
  fun eventsAfterReactIsTornDownAreOnlyLogged() {
    // Takes the recorder list before destroy, because JsHost.events needs a current React context
    // and throws once it is gone.
    val events = JsHost.events
    controller.destroy()
    service.onReceiveMessageData(service, GTTransmitMessage(null, null, null))
    assertTrue(events.isEmpty())
  }
}
