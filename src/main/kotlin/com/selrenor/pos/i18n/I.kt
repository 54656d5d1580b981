/*
 * Looks up es-PY strings from the `i18n.messages` bundle, returned raw or with arguments filled in
 * through MessageFormat.
 */
package com.selrenor.pos.i18n

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

/**
 * Access to the externalized es-PY message bundle (`i18n.messages`).
 */
object I {
    val locale: Locale = Locale.of("es", "PY")
    private val bundle: ResourceBundle = ResourceBundle.getBundle("i18n.messages", locale)

    /**
     * An unknown key throws MissingResourceException rather than returning null.
     */
    operator fun get(key: String): String = bundle.getString(key)

    /**
     * Static MessageFormat.format formats numeric and date arguments with the JVM default locale,
     * not [locale].
     */
    fun get(key: String, vararg args: Any): String =
        MessageFormat.format(bundle.getString(key), *args)
}
