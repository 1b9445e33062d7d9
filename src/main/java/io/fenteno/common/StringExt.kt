/*
 * URL-encodes a string as UTF-8 form data, where a space becomes a plus.
 */
package io.fenteno.common

import java.net.URLEncoder

fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
