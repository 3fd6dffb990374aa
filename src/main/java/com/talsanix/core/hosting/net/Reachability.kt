package com.talsanix.core.hosting.net

/** Whether friends on the internet can open the server's port. */
enum class Reachability { NOT_CHECKED, REACHABLE, UNREACHABLE }
