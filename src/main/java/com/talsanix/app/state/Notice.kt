package com.talsanix.app.state

import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * A notification with an optional [progress]; [time] defaults to the current time as `HH:mm`.
 */
data class Notice(
    val id: Long,
    val kind: NoticeKind,
    val title: String,
    val message: String,
    val progress: Float? = null,
    val time: String = LocalTime.now()
        .format(DateTimeFormatter.ofPattern("HH:mm")),
)
