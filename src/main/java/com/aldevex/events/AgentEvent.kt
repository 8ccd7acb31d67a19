/*
 * Carries only the change's type; BRANDED is the only value.
 */
package com.aldevex.events

/** Something about the user's agent changed; BRANDED: the agent's branding has loaded. */
class AgentEvent(val type: Type) {
    enum class Type { BRANDED }
}
