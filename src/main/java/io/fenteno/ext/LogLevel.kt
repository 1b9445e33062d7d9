/*
 * Severity levels a log message can carry, from DEBUG up to ERROR.
 */
package io.fenteno.ext

enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
