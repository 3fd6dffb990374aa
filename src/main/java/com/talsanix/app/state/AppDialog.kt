package com.talsanix.app.state

/** Global popup surfaces. */
enum class AppDialog { ADD_ACCOUNT, MANAGE_ACCOUNTS, PICK_VERSION, NEW_INSTANCE, DELETE_PROFILE }
