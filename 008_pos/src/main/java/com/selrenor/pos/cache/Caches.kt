/*
 * Keeps a local copy of server data (catalog, stock, branches, company, currencies and rates,
 * users, accounts, customers and the current shift) in database tables and reads it back as DTOs.
 * Every replace* method rewrites its tables inside one Db.transaction and then calls touch, which
 * records the sync time under a key in sync_meta; lastSync reads that time back. Products and
 * customers are read by laying pending ProductOutbox and CustomerOutbox entries over the cached
 * rows, so unsynced local changes appear straight away. The upsert and remove methods change
 * single cached rows directly and do not touch sync_meta. The shift is stored as one JSON row,
 * encoded and decoded with the shared Json instance.
 */
package com.selrenor.pos.cache

import com.selrenor.pos.api.AccountDto
import com.selrenor.pos.api.BranchDto
import com.selrenor.pos.api.CompanyDto
import com.selrenor.pos.api.CurrencyDto
import com.selrenor.pos.api.CustomerDto
import com.selrenor.pos.api.ExchangeRateDto
import com.selrenor.pos.api.MoneyDto
import com.selrenor.pos.api.ProductDto
import com.selrenor.pos.api.ProductGroupDto
import com.selrenor.pos.api.ShiftDto
import com.selrenor.pos.api.StockLevelDto
import com.selrenor.pos.api.UserDto
import com.selrenor.pos.api.VariantDto
import com.selrenor.pos.catalog.ProductOutbox
import com.selrenor.pos.customers.CustomerOutbox
import kotlinx.serialization.json.Json
import java.time.Instant

/** Typed access to the local cache tables. Every reader returns DTOs. */
object Caches {
    /**
     * Shared by replaceShift and shift. ignoreUnknownKeys lets a stored payload that has extra
     * fields still decode, and explicitNulls = false leaves null properties out of the encoded
     * JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    // --- Catalog ---------------------------------------------------------

    fun replaceCatalog(products: List<ProductDto>, groups: List<ProductGroupDto>) {
        // The three deletes and all the inserts share one transaction, so the wipe and the reload
        // commit together.
        Db.transaction { conn ->
            conn.createStatement().use {
                // The deletes run in the same transaction as the inserts, so their order among the
                // three tables makes no difference.
                it.executeUpdate("DELETE FROM products")
                it.executeUpdate("DELETE FROM variants")
                it.executeUpdate("DELETE FROM product_groups")
            }
            conn.prepareStatement(
                "INSERT INTO products (id, sku, barcode, name, group_id, unit, price_amount, price_currency, iva_rate, image_path) VALUES (?,?,?,?,?,?,?,?,?,?)"
            ).use { st ->
                for (p in products) {
                    // Price amount and currency are stored as text, so the decimal string from the
                    // server is kept exactly as sent.
                    st.setInt(1, p.id); st.setString(2, p.sku); st.setString(3, p.barcode)
                    st.setString(4, p.name); st.setInt(5, p.groupId); st.setString(6, p.unit)
                    st.setString(7, p.price.amount); st.setString(8, p.price.currency)
                    st.setString(9, p.ivaRate); st.setString(10, p.imagePath); st.addBatch()
                }
                // All product rows go in one batch, and each later table gets its own batch.
                st.executeBatch()
            }
            conn.prepareStatement(
                "INSERT INTO variants (id, product_id, sku, barcode, size, color, is_default) VALUES (?,?,?,?,?,?,?)"
            ).use { st ->
                for (p in products) for (v in p.variants) {
                    // The product_id column comes from the enclosing product loop, because each
                    // variant row is tied to its parent product here.
                    st.setInt(1, v.id); st.setInt(2, p.id); st.setString(3, v.sku)
                    st.setString(4, v.barcode); st.setString(5, v.size); st.setString(6, v.color)
                    // Booleans are stored as 1 or 0, and the readers rebuild them by comparing
                    // with 1.
                    st.setInt(7, if (v.isDefault) 1 else 0); st.addBatch()
                }
                st.executeBatch()
            }
            conn.prepareStatement("INSERT INTO product_groups (id, key, name) VALUES (?,?,?)").use { st ->
                for (g in groups) { st.setInt(1, g.id); st.setString(2, g.key); st.setString(3, g.name); st.addBatch() }
                st.executeBatch()
            }
        }
        // touch runs only after the transaction block returns, so the catalog timestamp is written
        // only once the reload has finished.
        touch("catalog")
    }

    /**
     * The catalog the picker renders = server-cached products with the not-yet-synced create/edit/delete
     * overlay applied. A locally-created product shows up instantly; the overlay collapses to nothing
     * (a plain cache read) once the outbox is empty.
     */
    fun products(): List<ProductDto> {
        val base = baseProducts()
        val pending = ProductOutbox.active()
        // With no pending outbox entries, the result is exactly the cached list, which is already
        // sorted by name.
        if (pending.isEmpty()) return base
        // Keying by id lets each outbox entry replace or remove a cached product in one step.
        val map = base.associateBy { it.id }.toMutableMap()
        // Entries are applied in the order ProductOutbox.active() returns them, so a later entry
        // for the same id overrides an earlier one. A delete with no serverId removes nothing,
        // because that product was never in the server cache.
        for (p in pending) when (p.op) {
            "delete" -> p.serverId?.let { map.remove(it) }
            else -> {
                val overlay = ProductOutbox.overlay(p)
                val sid = p.serverId
                // An edit to a product the server already knows replaces the cached row under the
                // server id.
                if (sid != null) map[sid] = overlay
                else {
                    // For example, if a cached server row with id 42 has sku "A1" and a local
                    // create also has sku "A1", row 42 is dropped and the overlay is stored under
                    // its own id, so the picker shows one "A1" entry and not two.
                    map.values.removeIf { it.sku == overlay.sku } // replace any stale server row for this sku
                    map[overlay.id] = overlay
                }
            }
        }
        // Building the map loses the query's name order, so the merged list is sorted by name
        // again.
        return map.values.sortedBy { it.name }
    }

    private fun baseProducts(): List<ProductDto> {
        // Variants are loaded first in id order and grouped by product_id, so each product's
        // variant list keeps ascending id order.
        val variants = Db.query("SELECT id, product_id, sku, barcode, size, color, is_default FROM variants ORDER BY id") {
            it.getInt("product_id") to VariantDto(
                it.getInt("id"), it.getString("sku"), it.getString("barcode"),
                it.getString("size"), it.getString("color"), it.getInt("is_default") == 1,
            )
        }.groupBy({ it.first }, { it.second })
        // A product that has no variant rows gets an empty list through orEmpty().
        return Db.query("SELECT * FROM products ORDER BY name") { rs ->
            ProductDto(
                id = rs.getInt("id"), sku = rs.getString("sku"), barcode = rs.getString("barcode"),
                name = rs.getString("name"), groupId = rs.getInt("group_id"), unit = rs.getString("unit"),
                price = MoneyDto(rs.getString("price_amount"), rs.getString("price_currency")),
                ivaRate = rs.getString("iva_rate"), imagePath = rs.getString("image_path"),
                variants = variants[rs.getInt("id")].orEmpty(),
            )
        }
    }

    /** Apply a create/update to the cache immediately. */
    fun upsertProduct(product: ProductDto) {
        // Replacing works as delete then insert, inside one transaction. The product's variants
        // are rewritten in full, so any variant missing from the new DTO disappears from the
        // cache.
        Db.transaction { conn ->
            conn.prepareStatement("DELETE FROM products WHERE id = ?").use { it.setInt(1, product.id); it.executeUpdate() }
            conn.prepareStatement("DELETE FROM variants WHERE product_id = ?").use { it.setInt(1, product.id); it.executeUpdate() }
            conn.prepareStatement(
                "INSERT INTO products (id, sku, barcode, name, group_id, unit, price_amount, price_currency, iva_rate, image_path) VALUES (?,?,?,?,?,?,?,?,?,?)",
            ).use { st ->
                st.setInt(1, product.id); st.setString(2, product.sku); st.setString(3, product.barcode)
                st.setString(4, product.name); st.setInt(5, product.groupId); st.setString(6, product.unit)
                st.setString(7, product.price.amount); st.setString(8, product.price.currency)
                st.setString(9, product.ivaRate); st.setString(10, product.imagePath); st.executeUpdate()
            }
            conn.prepareStatement(
                "INSERT INTO variants (id, product_id, sku, barcode, size, color, is_default) VALUES (?,?,?,?,?,?,?)",
            ).use { st ->
                for (v in product.variants) {
                    st.setInt(1, v.id); st.setInt(2, product.id); st.setString(3, v.sku)
                    st.setString(4, v.barcode); st.setString(5, v.size); st.setString(6, v.color)
                    st.setInt(7, if (v.isDefault) 1 else 0); st.addBatch()
                }
                // When the product has no variants, the batch is empty and no variant rows are
                // written.
                st.executeBatch()
            }
        }
    }

    /** Drop a product and its variants from the cache. */
    fun removeProduct(id: Int) {
        // Both deletes commit together. Stock rows for the product's variants are left unchanged.
        Db.transaction { conn ->
            conn.prepareStatement("DELETE FROM products WHERE id = ?").use { it.setInt(1, id); it.executeUpdate() }
            conn.prepareStatement("DELETE FROM variants WHERE product_id = ?").use { it.setInt(1, id); it.executeUpdate() }
        }
    }

    fun groups(): List<ProductGroupDto> =
        Db.query("SELECT id, key, name FROM product_groups ORDER BY id") {
            // Groups come back in id order.
            ProductGroupDto(it.getInt("id"), it.getString("key"), it.getString("name"))
        }

    // --- Stock -----------------------------------------------------------

    fun replaceStock(levels: List<StockLevelDto>) {
        // Stock is rewritten in full, and quantities are stored as text exactly as received.
        Db.transaction { conn ->
            conn.createStatement().use { it.executeUpdate("DELETE FROM stock") }
            conn.prepareStatement("INSERT INTO stock (variant_id, quantity) VALUES (?,?)").use { st ->
                for (l in levels) { st.setInt(1, l.variantId); st.setString(2, l.quantity); st.addBatch() }
                st.executeBatch()
            }
        }
        touch("stock")
    }

    /**
     * Maps variant id to its quantity text. If a variant appeared more than once, toMap would keep
     * the last row read.
     */
    fun stock(): Map<Int, String> =
        Db.query("SELECT variant_id, quantity FROM stock") { it.getInt(1) to it.getString(2) }.toMap()

    // --- Branches / Company / Currencies / Users / Accounts -------------

    fun replaceBranches(branches: List<BranchDto>) {
        // Branches are replaced as a whole set, with the establishment code stored next to each
        // branch.
        Db.transaction { conn ->
            conn.createStatement().use { it.executeUpdate("DELETE FROM branches") }
            conn.prepareStatement("INSERT INTO branches (id, name, address, establishment_code) VALUES (?,?,?,?)").use { st ->
                for (b in branches) {
                    st.setInt(1, b.id); st.setString(2, b.name); st.setString(3, b.address)
                    st.setString(4, b.establishmentCode); st.addBatch()
                }
                st.executeBatch()
            }
        }
        touch("branches")
    }

    fun branches(): List<BranchDto> =
        Db.query("SELECT * FROM branches ORDER BY id") {
            BranchDto(it.getInt("id"), it.getString("name"), it.getString("address"), it.getString("establishment_code"))
        }

    /**
     * Company data is one row fixed at id 1. It is upserted through ON CONFLICT, not deleted and
     * reinserted, so the row is only ever created or overwritten.
     */
    fun replaceCompany(company: CompanyDto) {
        Db.transaction { conn ->
            conn.prepareStatement(
                """INSERT INTO company (id, legal_name, ruc, timbrado, valid_until) VALUES (1,?,?,?,?)
                   ON CONFLICT(id) DO UPDATE SET
                     legal_name = excluded.legal_name, ruc = excluded.ruc,
                     timbrado = excluded.timbrado, valid_until = excluded.valid_until"""
            ).use { st ->
                st.setString(1, company.legalName); st.setString(2, company.ruc)
                st.setString(3, company.timbrado); st.setString(4, company.validUntil)
                st.executeUpdate()
            }
        }
        touch("company")
    }

    /**
     * Returns null until replaceCompany has run at least once.
     */
    fun company(): CompanyDto? =
        Db.query("SELECT * FROM company WHERE id = 1") {
            CompanyDto(it.getString("legal_name"), it.getString("ruc"), it.getString("timbrado"), it.getString("valid_until"))
        }.firstOrNull()

    /**
     * Currencies and rates are wiped and reloaded together, so the rates table always comes from
     * the same sync as the currency list.
     */
    fun replaceCurrencies(currencies: List<CurrencyDto>, rates: List<ExchangeRateDto>) {
        Db.transaction { conn ->
            conn.createStatement().use {
                it.executeUpdate("DELETE FROM currencies"); it.executeUpdate("DELETE FROM rates")
            }
            conn.prepareStatement(
                "INSERT INTO currencies (code, symbol, name, flag, display_decimals, is_base) VALUES (?,?,?,?,?,?)"
            ).use { st ->
                for (c in currencies) {
                    st.setString(1, c.code); st.setString(2, c.symbol); st.setString(3, c.name)
                    st.setString(4, c.flag); st.setInt(5, c.displayDecimals); st.setInt(6, if (c.isBase) 1 else 0)
                    st.addBatch()
                }
                st.executeBatch()
            }
            // effective_at is stored, but rates() does not read it.
            conn.prepareStatement("INSERT INTO rates (currency, rate, effective_at) VALUES (?,?,?)").use { st ->
                for (r in rates) { st.setString(1, r.currency); st.setString(2, r.rate); st.setString(3, r.effectiveAt); st.addBatch() }
                st.executeBatch()
            }
        }
        touch("currencies")
    }

    /**
     * The base currency sorts first (is_base DESC) and the rest follow by code. The id column is
     * not stored, so every cached currency has id 0.
     */
    fun currencies(): List<CurrencyDto> =
        Db.query("SELECT * FROM currencies ORDER BY is_base DESC, code") { rs ->
            CurrencyDto(
                id = 0, code = rs.getString("code"), symbol = rs.getString("symbol"),
                name = rs.getString("name"), flag = rs.getString("flag"),
                displayDecimals = rs.getInt("display_decimals"), isBase = rs.getInt("is_base") == 1,
            )
        }

    /**
     * Maps currency code to rate text. If several rows share a currency, toMap keeps the last one
     * read, and this query sets no order.
     */
    fun rates(): Map<String, String> =
        Db.query("SELECT currency, rate FROM rates") { it.getString(1) to it.getString(2) }.toMap()

    /**
     * Only id and full name are kept for each user.
     */
    fun replaceUsers(users: List<UserDto>) {
        Db.transaction { conn ->
            conn.createStatement().use { it.executeUpdate("DELETE FROM users") }
            conn.prepareStatement("INSERT INTO users (id, full_name) VALUES (?,?)").use { st ->
                for (u in users) { st.setInt(1, u.id); st.setString(2, u.fullName); st.addBatch() }
                st.executeBatch()
            }
        }
        touch("users")
    }

    fun users(): List<UserDto> =
        Db.query("SELECT id, full_name FROM users ORDER BY id") { UserDto(it.getInt(1), it.getString(2)) }

    /**
     * Accounts are replaced in full. No balance column is written here, which is why accounts()
     * builds a zero balance.
     */
    fun replaceAccounts(accounts: List<AccountDto>) {
        Db.transaction { conn ->
            conn.createStatement().use { it.executeUpdate("DELETE FROM accounts") }
            conn.prepareStatement(
                "INSERT INTO accounts (id, number, name, kind, currency) VALUES (?,?,?,?,?)"
            ).use { st ->
                for (a in accounts) {
                    st.setInt(1, a.id); st.setString(2, a.number); st.setString(3, a.name)
                    st.setString(4, a.kind); st.setString(5, a.currency); st.addBatch()
                }
                st.executeBatch()
            }
        }
        touch("accounts")
    }

    /**
     * Rows are ordered by account number as stored in the number column.
     */
    fun accounts(): List<AccountDto> =
        Db.query("SELECT * FROM accounts ORDER BY number") { rs ->
            // Balances aren't cached; a zero balance in the account currency is returned.
            AccountDto(
                id = rs.getInt("id"), number = rs.getString("number"), name = rs.getString("name"),
                kind = rs.getString("kind"), currency = rs.getString("currency"),
                balance = MoneyDto("0.00", rs.getString("currency")),
            )
        }

    // --- Customers (mirrors Products: catalog rows + pending create/edit/delete overlay) ----

    fun replaceCustomers(customers: List<CustomerDto>) {
        // Customers are replaced as a whole set, with credit_enabled stored as 1 or 0.
        Db.transaction { conn ->
            conn.createStatement().use { it.executeUpdate("DELETE FROM customers") }
            conn.prepareStatement(
                "INSERT INTO customers (id, name, doc_type, doc_number, phone, email, credit_enabled) VALUES (?,?,?,?,?,?,?)",
            ).use { st ->
                for (c in customers) {
                    st.setInt(1, c.id); st.setString(2, c.name); st.setString(3, c.docType)
                    st.setString(4, c.docNumber); st.setString(5, c.phone); st.setString(6, c.email)
                    st.setInt(7, if (c.creditEnabled) 1 else 0); st.addBatch()
                }
                st.executeBatch()
            }
        }
        touch("customers")
    }

    /** Cache customers + their not-yet-synced outbox overlay — create/edit/delete show instantly,
     *  collapsing to a plain catalog read once the outbox is empty. */
    fun customers(): List<CustomerDto> {
        // The merge follows the same rules as products(), except that a stale server row is
        // matched by document number instead of sku.
        val base = baseCustomers()
        val pending = CustomerOutbox.active()
        if (pending.isEmpty()) return base
        val map = base.associateBy { it.id }.toMutableMap()
        for (p in pending) when (p.op) {
            "delete" -> p.serverId?.let { map.remove(it) }
            else -> {
                val overlay = CustomerOutbox.overlay(p)
                val sid = p.serverId
                if (sid != null) map[sid] = overlay
                else {
                    // Only when the local create has a document number: a cached server row with
                    // the same number is dropped, so the customer does not appear twice. An
                    // overlay with a null document number removes nothing.
                    overlay.docNumber?.let { doc -> map.values.removeIf { it.docNumber == doc } } // replace a stale server row for this document
                    map[overlay.id] = overlay
                }
            }
        }
        // The map order is lost in the merge, so the result is sorted by name again.
        return map.values.sortedBy { it.name }
    }

    private fun baseCustomers(): List<CustomerDto> =
        Db.query("SELECT * FROM customers ORDER BY name") { rs ->
            CustomerDto(
                id = rs.getInt("id"), name = rs.getString("name"), docType = rs.getString("doc_type"),
                docNumber = rs.getString("doc_number"), phone = rs.getString("phone"),
                email = rs.getString("email"), creditEnabled = rs.getInt("credit_enabled") == 1,
            )
        }

    /** Apply a create/update to the cache immediately. */
    fun upsertCustomer(customer: CustomerDto) {
        // Replaces the row by id as delete then insert inside one transaction, so the new values
        // fully overwrite the old ones.
        Db.transaction { conn ->
            conn.prepareStatement("DELETE FROM customers WHERE id = ?").use { it.setInt(1, customer.id); it.executeUpdate() }
            conn.prepareStatement(
                "INSERT INTO customers (id, name, doc_type, doc_number, phone, email, credit_enabled) VALUES (?,?,?,?,?,?,?)",
            ).use { st ->
                st.setInt(1, customer.id); st.setString(2, customer.name); st.setString(3, customer.docType)
                st.setString(4, customer.docNumber); st.setString(5, customer.phone); st.setString(6, customer.email)
                st.setInt(7, if (customer.creditEnabled) 1 else 0); st.executeUpdate()
            }
        }
    }

    /** Drop a customer from the cache. */
    fun removeCustomer(id: Int) {
        // A single statement, so no explicit transaction is opened here.
        Db.exec("DELETE FROM customers WHERE id = ?", id)
    }

    // --- Shift -----------------------------------------------------------

    fun replaceShift(shift: ShiftDto?) {
        // Passing null clears the table, and shift() then returns null. Otherwise at most one row,
        // id 1, holds the whole shift as JSON.
        Db.transaction { conn ->
            conn.createStatement().use { it.executeUpdate("DELETE FROM shift") }
            if (shift != null) {
                conn.prepareStatement("INSERT INTO shift (id, payload) VALUES (1, ?)").use { st ->
                    st.setString(1, json.encodeToString(ShiftDto.serializer(), shift))
                    st.executeUpdate()
                }
            }
        }
        touch("shift")
    }

    /**
     * Decodes the stored JSON with the shared Json settings.
     */
    fun shift(): ShiftDto? =
        Db.queryOne("SELECT payload FROM shift WHERE id = 1") { rs ->
            json.decodeFromString(ShiftDto.serializer(), rs.getString(1))
        }

    // --- Sync metadata ---------------------------------------------------

    private fun touch(key: String) {
        // Upserts one row per key. Instant.toString writes ISO-8601 text, which lastSync parses
        // back with Instant.parse.
        Db.exec(
            "INSERT INTO sync_meta (key, last_sync_at) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET last_sync_at = excluded.last_sync_at",
            key, Instant.now().toString(),
        )
    }

    /**
     * Returns the time recorded by the last replace* call that used this key, such as "catalog" or
     * "stock".
     */
    fun lastSync(key: String): Instant? =
        Db.queryOne("SELECT last_sync_at FROM sync_meta WHERE key = ?", key) { Instant.parse(it.getString(1)) }
}
