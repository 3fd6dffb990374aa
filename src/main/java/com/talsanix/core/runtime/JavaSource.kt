package com.talsanix.core.runtime

/** Where a [DetectedJava] was found. */
enum class JavaSource { JAVA_HOME, PATH, REGISTRY, PROGRAM_FILES, SYSTEM, OFFICIAL_LAUNCHER }
