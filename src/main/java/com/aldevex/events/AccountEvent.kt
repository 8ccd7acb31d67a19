package com.aldevex.events

import java.io.Serializable

/**
 * An account screen result: [action] is what was done (0 save a favourite, 2 register or log in,
 * 3 hide), [status] 1 when it succeeded; [isPending] when the account still awaits approval.
 */
class AccountEvent @JvmOverloads constructor(val action: Int, val status: Int, val isPending: Boolean = false) : Serializable
