package com.talsanix.core.runtime

/** A Java found on this computer; [path] is its `bin/java` (or `javaw.exe`). */
data class DetectedJava(val path: String, val version: String, val source: JavaSource)
