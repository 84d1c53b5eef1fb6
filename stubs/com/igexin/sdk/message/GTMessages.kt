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

class GTCmdMessage(
  val action: Int,
)
