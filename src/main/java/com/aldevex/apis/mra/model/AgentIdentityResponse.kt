package com.aldevex.apis.mra.model

/** The server's answer to an agent identity request. */
class AgentIdentityResponse(val isSuccess: Boolean, val agentId: String?, val messageId: String?)
