package com.selrenor.pos

import com.selrenor.pos.cache.Db

/** Test helper: empties the shared test cache (the data folder comes from SELRENOR_DATA_DIR). */
object TestData {
    fun reset() {
        Db.init()
        Db.transaction { c ->
            c.createStatement().use { st ->
                for (t in listOf("config", "outbox", "shift", "products", "variants", "stock", "customers", "company")) {
                    st.executeUpdate("DELETE FROM $t")
                }
            }
        }
    }
}
