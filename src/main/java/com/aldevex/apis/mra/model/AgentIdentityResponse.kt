package com.aldevex.apis.mra.model

/** The server's answer to an agent identity request: success, and the agent and message ids. */
class AgentIdentityResponse(val isSuccess: Boolean, val agentId: String?, val messageId: String?)
