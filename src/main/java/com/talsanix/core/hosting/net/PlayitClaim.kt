package com.talsanix.core.hosting.net

/** Where a playit.gg claim (linking this PC to the user's account) stands. */
enum class PlayitClaim { WAITING_FOR_VISIT, WAITING_FOR_APPROVAL, APPROVED, REJECTED }
