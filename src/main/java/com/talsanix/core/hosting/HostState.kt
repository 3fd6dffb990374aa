package com.talsanix.core.hosting

import kotlinx.serialization.Serializable

/**
 * Where a session stands: NEW until its server first runs, RUNNING while the manager runs it,
 * STOPPED_CLEAN or CRASHED after, COMMITTED once written back, CLOSED once discarded.
 */
@Serializable
enum class HostState { NEW, RUNNING, STOPPED_CLEAN, CRASHED, COMMITTED, CLOSED }
