/*
 * A plain holder of an agent's office details. Every field is a mutable nullable string that
 * starts null and is set one by one.
 */
package com.aldevex.models

/** An agent's office in one MLS. */
class Office {
    var officeId: String? = null
    var agentId: String? = null
    var officeFullName: String? = null
    var officePhone: String? = null
    var emailAddress: String? = null
    var address: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
    var country: String? = null
    var brokerLogo: String? = null
}
