/*
 * Each flag reads AppConfig on every call, so a reset or reload takes effect at the next check; a
 * key that is missing reads as off.
 */
package features

import config.AppConfig

/**
 * Feature switches, read from the brand settings (res/xml/brand.xml).
 */
object FeatureFlags {
    private fun flag(key: String) = AppConfig.getInstance().isEnabled(key)

    @JvmStatic fun contactsEnabled() = flag("mraEnableContacts")
    @JvmStatic fun emailsEnabled() = flag("mraEnableContactEmails")
    @JvmStatic fun chatsEnabled() = flag("mraEnableContactChats")
    @JvmStatic fun isMlsSyncEnabled() = flag("mraEnableMlsContactSync")
    @JvmStatic fun isMlsFilteredEnabled() = flag("mraEnableMlsContactFilter")
    @JvmStatic fun isPasswordPromptEnabled() = flag("mraEnableMlsPasswordPrompt")
    @JvmStatic fun useMlsLeadQuery() = flag("mraUseMlsLeadQuery")
    @JvmStatic fun useLegacyMlsLeadQuery() = flag("mraUseLegacyMlsLeadQuery")
}
