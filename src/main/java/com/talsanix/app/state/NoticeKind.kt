/*
 * Enumerates the four categories a Notice carries in its kind field.
 */
package com.talsanix.app.state

enum class NoticeKind { PROGRESS, SUCCESS, ERROR, INFO }
