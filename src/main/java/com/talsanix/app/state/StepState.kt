package com.talsanix.app.state

/** State of one hosting step. */
enum class StepState { WAITING, ACTIVE, DONE, WARNING, FAILED }
