/*
 * Logging port: log defaults to ERROR and internalLog to DEBUG, while e and w forward to log with
 * ERROR and WARN fixed.
 */
package io.fenteno.internal.contracts

import io.fenteno.ext.LogLevel

interface LoggerPort {
    fun log(message: String, throwable: Throwable? = null, level: LogLevel = LogLevel.ERROR)

    fun internalLog(message: String, throwable: Throwable? = null, level: LogLevel = LogLevel.DEBUG)

    fun e(message: String, throwable: Throwable? = null) = log(message, throwable, LogLevel.ERROR)

    fun w(message: String, throwable: Throwable? = null) = log(message, throwable, LogLevel.WARN)
}
