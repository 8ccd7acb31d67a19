package com.aldevex.models

/** An agent of the brokerage's roster, as the agent search finds it. */
class RosterAgent(
    val agentId: String?,
    val name: String?,
    val email: String?,
    val phone: String?,
    val photo: String?,
    val officeName: String?
)
