package com.talsanix.core.servers

/** One server of servers.dat: its name, the address as typed (host[:port]) and its saved PNG icon. */
data class ServerEntry(val name: String, val address: String, val icon: ByteArray? = null)
