package com.selrenor.pos.mac

import com.selrenor.pos.diag.Log
import com.sun.jna.Function
import com.sun.jna.Pointer

/**
 * Drives the macOS *window frame* (traffic lights, title bar, backdrop)
 * to match the app's in-app theme, via the Objective-C runtime.
 *
 *  - light → NSAppearanceNameAqua
 *  - dark  → NSAppearanceNameDarkAqua
 *
 * No-op on non-macOS targets, when the Objective-C runtime can't be
 * resolved, or if any native call throws — a cosmetic niceness must
 * never break the window.
 */
object NativeAppearance {

    /**
     * A missing os.name becomes an empty string, which fails the prefix test and disables
     * everything.
     */
    private val isMac = System.getProperty("os.name").orEmpty().startsWith("Mac")

    /**
     * Resolved once on first use; a failure to load the objc library yields null, and every later
     * apply returns early.
     */
    private val objc: ObjcRuntime? by lazy {
        if (!isMac) null else runCatching { ObjcRuntime() }.getOrNull()
    }

    // Objective-C BOOL YES, passed as a single byte.
    private const val YES: Byte = 1

    @Volatile private var lastDark: Boolean? = null

    fun apply(dark: Boolean) {
        // Recorded before any early return so reapply still has a theme even when the runtime is
        // unavailable.
        lastDark = dark
        val rt = objc ?: return
        try {
            val appearanceName = if (dark) "NSAppearanceNameDarkAqua"
                                 else "NSAppearanceNameAqua"
            val app = rt.msg(rt.cls("NSApplication"), "sharedApplication") ?: return
            // appearanceNamed: may return nil; then nothing is changed rather than setting a null
            // appearance.
            val appearance = rt.msg(rt.cls("NSAppearance"), "appearanceNamed:", rt.nsString(appearanceName)) ?: return

            // Window background colour (#191817 dark / #F3F2F2 light).
            val scrim = if (dark) rt.color(0x19, 0x18, 0x17) else rt.color(0xF3, 0xF2, 0xF2)

            // App-wide default: the baseline for any window created later.
            rt.msg(app, "setAppearance:", appearance)

            // Drive every window already on screen.
            val windows = rt.msg(app, "windows")
            // A nil windows array counts as zero, so the loop is skipped but the app-wide
            // appearance is still set.
            val count = if (windows != null) rt.msgLong(windows, "count") else 0L
            for (i in 0 until count) {
                // The index goes through objc_msgSend as a Long, matching the 64-bit NSUInteger
                // argument.
                val w = rt.msg(windows, "objectAtIndex:", i) ?: continue
                rt.msg(w, "setAppearance:", appearance)
                // Transparent title bar, so the window background shows behind it.
                rt.msg(w, "setTitlebarAppearsTransparent:", YES)
                // A failed NSColor lookup skips only the background; appearance and transparent
                // title bar are still applied.
                if (scrim != null) rt.msg(w, "setBackgroundColor:", scrim)
            }
            Log.info("theme", "macOS window appearance set to $appearanceName ($count window(s))")
        } catch (t: Throwable) {
            Log.warn("theme", "Could not set native macOS window appearance", t)
        }
    }

    /**
     * Re-applies the last appearance passed to [apply] onto all current
     * windows. Returns null (no-op) before the first [apply].
     */
    fun reapply(): Unit? = lastDark?.let { apply(it) }

    /**
     * Thin JNA facade over the Objective-C runtime entry points.
     * `objc_msgSend` is called with the receiver (id) + selector (SEL)
     * followed by the message arguments.
     */
    private class ObjcRuntime {
        /**
         * These lookups throw if the objc library is absent, which is why construction is wrapped
         * in runCatching.
         */
        private val getClass = Function.getFunction("objc", "objc_getClass")
        private val selRegisterName = Function.getFunction("objc", "sel_registerName")
        // objc_msgSend, invoked via invokePointer for object returns and
        // invokeLong for integer returns.
        private val msgSend = Function.getFunction("objc", "objc_msgSend")

        fun cls(name: String): Pointer? =
            getClass.invokePointer(arrayOf<Any?>(name))

        /**
         * sel_registerName returns the existing selector for a known name, so resolving it on
         * every call is idempotent.
         */
        private fun sel(name: String): Pointer? =
            selRegisterName.invokePointer(arrayOf<Any?>(name))

        /** objc_msgSend returning an object (or null). */
        fun msg(receiver: Pointer?, selector: String, vararg args: Any?): Pointer? =
            msgSend.invokePointer(arrayOf<Any?>(receiver, sel(selector), *args))

        /** objc_msgSend returning an integer (e.g. -[NSArray count]). */
        fun msgLong(receiver: Pointer?, selector: String, vararg args: Any?): Long =
            msgSend.invokeLong(arrayOf<Any?>(receiver, sel(selector), *args))

        /** An NSString* built from a UTF-8 C string argument. */
        fun nsString(value: String): Pointer? =
            msg(cls("NSString"), "stringWithUTF8String:", value)

        /** An autoreleased NSColor in sRGB, alpha 1. */
        fun color(r: Int, g: Int, b: Int): Pointer? =
            msg(cls("NSColor"), "colorWithSRGBRed:green:blue:alpha:",
                r / 255.0, g / 255.0, b / 255.0, 1.0)
    }
}
