package com.talsanix.core.service

import com.talsanix.core.model.LocalAccount
import kotlinx.serialization.Serializable

/** All of accounts.json. */
@Serializable
data class AccountState(
    val activeAccountId: String? = null,
    val accounts: List<LocalAccount> = emptyList(),
)
