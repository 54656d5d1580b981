package com.selrenor.pos.model

import com.selrenor.pos.i18n.I

/**
 * The sale units offered in the POS. Each entry carries a stable [code], a
 * translated long label, the short code shown inline ([short]), a translated
 * tag for compact surfaces ([tag]), and [measured] — whether the quantity is
 * continuous rather than an integer count.
 */
object Units {

    data class Meta(
        val code: String,
        val labelKey: String,
        val short: String,
        val tagKey: String,
        val measured: Boolean,
    )

    // The first entry is the fallback for unknown codes.
    val ALL = listOf(
        Meta("unit",     "unit.label.unit",     "u",   "unit.tag.unit",     measured = false),
        Meta("meter",    "unit.label.meter",    "m",   "unit.tag.meter",    measured = true),
        Meta("set",      "unit.label.set",      "jgo", "unit.tag.set",      measured = false),
        Meta("liter",    "unit.label.liter",    "L",   "unit.tag.liter",    measured = true),
        Meta("kilogram", "unit.label.kilogram", "kg",  "unit.tag.kilogram", measured = true),
        Meta("gram",     "unit.label.gram",     "g",   "unit.tag.gram",     measured = true),
    )

    /**
     * Built once from ALL; if two entries ever shared a code, the later one would win here.
     */
    private val byCode = ALL.associateBy { it.code }

    /**
     * Unknown or empty codes resolve to the "unit" entry, which is counted and uses the "u" short
     * code.
     */
    fun of(code: String): Meta = byCode[code] ?: ALL.first()
    /**
     * True for meter, liter, kilogram and gram; unit and set are whole-number counts.
     */
    fun measured(code: String): Boolean = of(code).measured
    fun short(code: String): String = of(code).short
    fun label(code: String): String = I.get(of(code).labelKey)
    fun tag(code: String): String = I.get(of(code).tagKey)

    /** Whether the unit is entered on the centimetre keypad — meters only. */
    fun usesCmKeypad(code: String): Boolean = code == "meter"
}
