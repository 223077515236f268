package app.config

object App {
    /** Whether the device identifiers are read, as the shipped config's readPhoneState says. */
    val readPhoneState: Boolean
        get() = ConfigStore.getConfig("readPhoneState") == true
}
