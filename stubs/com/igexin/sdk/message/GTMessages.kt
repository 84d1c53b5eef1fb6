// Stand-in for the Getui push SDK's message classes: what a push callback receives.
package com.igexin.sdk.message

class GTTransmitMessage(
  val taskId: String?,
  val messageId: String?,
  val payload: ByteArray?,
)

class GTNotificationMessage(
  val taskId: String?,
  val messageId: String?,
  val title: String?,
  val content: String?,
)

open class GTCmdMessage(
  val action: Int,
)

// Results of the tag and alias commands: code is the outcome the push server answered ("0" on success).
class SetTagCmdMessage(action: Int, val code: String?) : GTCmdMessage(action)

class BindAliasCmdMessage(action: Int, val code: String?) : GTCmdMessage(action)

class UnBindAliasCmdMessage(action: Int, val code: String?) : GTCmdMessage(action)
