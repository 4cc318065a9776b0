/*
 * Validates model download addresses and redirects, and maps a saved model id onto one of the
 * available models.
 */
package com.pelvatix.app

import java.net.URI

/**
 * Rejects user info, fragments and a missing host. Only https is allowed, except http to
 * 127.0.0.1. Malformed text already throws in the `URI` constructor.
 */
fun checkedModelUrl(value: String): URI = URI(value).also { parsed ->
    require(
        parsed.userInfo == null &&
            parsed.fragment == null &&
            !parsed.host.isNullOrBlank()
    ) { "Použi úplný HTTPS odkaz bez prihlasovacích údajov." }
    require(
        parsed.scheme == "https" || parsed.scheme == "http" && parsed.host == "127.0.0.1"
    ) { "Modely vyžadujú HTTPS. HTTP je dovolené iba pre lokálny USB server 127.0.0.1." }
}

fun modelRedirect(from: String, location: String): String {
    val source = checkedModelUrl(from)
    val next = source.resolve(location).toString()
    val destination = checkedModelUrl(next)
    check(source.scheme != "https" || destination.scheme == "https") {
        "Server sa pokúsil presmerovať model z HTTPS na HTTP."
    }
    return destination.toString()
}

/**
 * Tries an exact id first, then "custom-" plus the first 20 hash characters, then the fallback.
 */
fun preferredModelId(saved: String, models: Collection<AsrModel>, fallback: String): String = models
    .firstOrNull { it.id == saved }
    ?.id
    ?: models
        .firstOrNull { saved == "custom-${it.sha256.take(20)}" }
        ?.id
    ?: fallback
