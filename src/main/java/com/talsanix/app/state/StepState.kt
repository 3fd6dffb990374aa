package com.talsanix.app.state

/** State of one first-run step. */
enum class StepState { WAITING, ACTIVE, DONE, WARNING, FAILED }
