package com.talsanix.core.service

/** The phase a launch is in, as the play button shows it. */
enum class PlayStep { CHECKING, DOWNLOADING, INSTALLING, STARTING }
