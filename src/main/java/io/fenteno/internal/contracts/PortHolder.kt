package io.fenteno.internal.contracts

/**
 * The ports that the module's caller, the SDK that embeds it, sets at start.
 */
object PortHolder {
    lateinit var loggerPort: LoggerPort
    lateinit var storageDependencies: StorageDependencies
}
