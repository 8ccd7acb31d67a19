package com.aldevex.models

/** An agent of the brand, as the server lists it. */
class Agent(val id: String, val name: String?)
