/*
 * Either Committed, or Refused carrying the message to show.
 */
package com.talsanix.core.hosting

/** The outcome of writing a hosted world back into the played one. */
sealed class CommitResult {
    object Committed : CommitResult()
    data class Refused(val reason: String) : CommitResult()
}
