package com.aldevex.apis.mra.model

/** The server's answer to an agent identity request: success, and the agent and message ids. */
class AgentIdentityResponse {
    var isSuccess: Boolean = false
    var agentId: String? = null
    var messageId: String? = null
}
