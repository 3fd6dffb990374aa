package com.talsanix.core.service

import java.nio.file.Path

/** A downloaded and verified update, ready to install. */
data class StagedUpdate(val version: String, val file: Path)
