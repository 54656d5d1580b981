package com.selrenor.pos.cache

import com.selrenor.pos.api.AccountDto
import com.selrenor.pos.api.BranchDto
import com.selrenor.pos.api.BrandDto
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
import com.selrenor.pos.catalog.BrandOutbox
import com.selrenor.pos.catalog.CategoryOutbox
import com.selrenor.pos.catalog.ProductOutbox
import com.selrenor.pos.catalog.ProductPending
import com.selrenor.pos.customers.CustomerOutbox
import com.selrenor.pos.customers.CustomerPending
import java.sql.Types
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * Typed read/write facade over the local cache tables: `products`(+`variants`),
 * `product_groups`, `brands`, `stock`, `branches`, `company`,
 * `currencies`(+`rates`), `users`, `accounts`, `customers` and the
 * single-document `shift`. Writes go through [Db.transaction]/[Db.exec].
 *
 * Reads only hydrate from these tables. Products, categories, brands and
 * customers are overlaid with their unsynced outbox entries.
 */
object Caches {

    /**
     * ignoreUnknownKeys lets a shift payload stored under a ShiftDto with extra fields still
     * decode. With explicitNulls = false, null properties are left out when encoding and missing
     * nullable ones read back as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    // ----- catalog (products + variants, brands) ---------------------

    /** Replaces the whole catalog slice atomically (snapshot semantics). */
    fun replaceCatalog(products: List<ProductDto>, groups: List<ProductGroupDto>, brands: List<BrandDto> = emptyList()) {
        // Every table is emptied before any insert, so rows absent from the new snapshot are gone
        // afterwards. Because brands defaults to an empty list, a call that passes no brands
        // leaves the brands table empty.
        Db.transaction { c ->
            c.createStatement().use { st ->
                st.executeUpdate("DELETE FROM products")
                st.executeUpdate("DELETE FROM variants")
                st.executeUpdate("DELETE FROM product_groups")
                st.executeUpdate("DELETE FROM brands")
            }
            c.prepareStatement(
                "INSERT INTO products (id, sku, barcode, name, group_id, brand_id, unit, " +
                    "price_amount, price_currency, iva_rate, image_path) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
            ).use { st ->
                for (p in products) {
                    st.setInt(1, p.id); st.setString(2, p.sku); st.setString(3, p.barcode)
                    st.setString(4, p.name); st.setInt(5, p.groupId)
                    // setInt cannot take null, so a missing brand is written as SQL NULL.
                    // baseProducts turns it back into null through wasNull.
                    if (p.brandId != null) st.setInt(6, p.brandId) else st.setNull(6, Types.INTEGER)
                    st.setString(7, p.unit); st.setString(8, p.price.amount)
                    st.setString(9, p.price.currency); st.setString(10, p.ivaRate)
                    st.setString(11, p.imagePath)
                    st.addBatch()
                }
                st.executeBatch()
            }
            c.prepareStatement(
                "INSERT INTO variants (id, product_id, sku, barcode, size, color, is_default) " +
                    "VALUES (?,?,?,?,?,?,?)",
            ).use { st ->
                for (p in products) {
                    for (v in p.variants) {
                        // The variant's product_id comes from the enclosing product, not from the
                        // VariantDto. Each variant therefore belongs to the product whose list it
                        // arrived in.
                        st.setInt(1, v.id); st.setInt(2, p.id); st.setString(3, v.sku)
                        st.setString(4, v.barcode); st.setString(5, v.size); st.setString(6, v.color)
                        st.setInt(7, if (v.isDefault) 1 else 0)
                        st.addBatch()
                    }
                }
                st.executeBatch()
            }
            c.prepareStatement("INSERT INTO product_groups (id, key, name) VALUES (?,?,?)").use { st ->
                for (g in groups) {
                    st.setInt(1, g.id); st.setString(2, g.key); st.setString(3, g.name)
                    st.addBatch()
                }
                st.executeBatch()
            }
            c.prepareStatement("INSERT INTO brands (id, key, name) VALUES (?,?,?)").use { st ->
                for (b in brands) {
                    st.setInt(1, b.id); st.setString(2, b.key); st.setString(3, b.name)
                    st.addBatch()
                }
                st.executeBatch()
            }
        }
        // This runs after the transaction block returns. If Db.transaction throws, the catalog
        // timestamp is not updated.
        touch("catalog")
    }

    /**
     * The cached catalog overlaid with the unsynced [ProductOutbox] so the
     * catalog reflects own offline changes at once. A pending delete removes
     * the row by its server id.
     */
    fun products(): List<ProductDto> {
        val base = baseProducts()
        val pending = ProductOutbox.active()
        // When there is nothing pending, the base list is returned as queried, already sorted by
        // name in SQL, and no merge map is built.
        return if (pending.isEmpty()) base else mergeWithOverlay(base, pending)
    }

    /** Merges the pending overlay onto a base product list (pure). An entry
     *  with a server id replaces that row; one without upserts by SKU; a
     *  delete removes by server id. */
    private fun mergeWithOverlay(base: List<ProductDto>, pending: List<ProductPending>): List<ProductDto> {
        // Keyed by product id: an edit replaces the row by server id, a create
        // upserts/dedups by SKU.
        val merged = base.associateBy { it.id }.toMutableMap()
        // Pending entries are applied in list order, so a later entry for the same key overwrites
        // an earlier one.
        for (p in pending) {
            if (p.op == "delete") {
                // A delete that has no server id removes nothing here. Only rows the server
                // already knows can be dropped this way.
                p.serverId?.let { merged.remove(it) }
                continue
            }
            val overlay = ProductOutbox.overlay(p)
            val sid = p.serverId
            if (sid != null) {
                // Keying by the server id means the overlay takes the cached row's slot. For
                // example, cached id 12 "Tea" plus a pending edit with serverId 12 renaming it to
                // "Green tea" yields a single row with id 12.
                merged[sid] = overlay // edit: replace the cached row in place
            } else {
                // not yet on server: upsert by SKU then key by its offline id
                merged.values.removeIf { it.sku == overlay.sku }
                merged[overlay.id] = overlay
            }
        }
        // The map loses the SQL name order, so the merged list is sorted again by name in Kotlin.
        return merged.values.sortedBy { it.name }
    }

    private fun baseProducts(): List<ProductDto> {
        // Variants are loaded once and grouped by product_id, keeping id order inside each group.
        // The products query then attaches them by lookup instead of running one query per
        // product.
        val variants = Db.query("SELECT id, product_id, sku, barcode, size, color, is_default FROM variants ORDER BY id") {
            it.getInt("product_id") to VariantDto(
                id = it.getInt("id"), sku = it.getString("sku"), barcode = it.getString("barcode"),
                size = it.getString("size"), color = it.getString("color"),
                isDefault = it.getInt("is_default") == 1,
            )
        }.groupBy({ it.first }, { it.second })
        return Db.query("SELECT * FROM products ORDER BY name") {
            // A product with no variant rows gets an empty list through orEmpty(). For brand_id,
            // getInt returns 0 for SQL NULL, so wasNull() is checked immediately after it to turn
            // that case into a null brandId.
            val id = it.getInt("id")
            ProductDto(
                id = id,
                sku = it.getString("sku"),
                barcode = it.getString("barcode"),
                name = it.getString("name"),
                groupId = it.getInt("group_id"),
                brandId = it.getInt("brand_id").takeUnless { _ -> it.wasNull() },
                unit = it.getString("unit"),
                price = MoneyDto(it.getString("price_amount"), it.getString("price_currency")),
                ivaRate = it.getString("iva_rate"),
                imagePath = it.getString("image_path"),
                variants = variants[id].orEmpty(),
            )
        }
    }

    /** Replaces a cached product and its variants by id. */
    fun upsertProduct(product: ProductDto) {
        // Deleting by id before inserting makes repeated calls replace the row rather than
        // duplicate it. The product's variant rows are replaced wholesale, so any variant missing
        // from product.variants is removed from the cache.
        Db.transaction { c ->
            c.prepareStatement("DELETE FROM products WHERE id = ?").use { it.setInt(1, product.id); it.executeUpdate() }
            c.prepareStatement("DELETE FROM variants WHERE product_id = ?").use { it.setInt(1, product.id); it.executeUpdate() }
            c.prepareStatement(
                "INSERT INTO products (id, sku, barcode, name, group_id, brand_id, unit, " +
                    "price_amount, price_currency, iva_rate, image_path) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
            ).use { st ->
                st.setInt(1, product.id); st.setString(2, product.sku); st.setString(3, product.barcode)
                st.setString(4, product.name); st.setInt(5, product.groupId)
                if (product.brandId != null) st.setInt(6, product.brandId) else st.setNull(6, Types.INTEGER)
                st.setString(7, product.unit); st.setString(8, product.price.amount)
                st.setString(9, product.price.currency); st.setString(10, product.ivaRate)
                st.setString(11, product.imagePath)
                st.executeUpdate()
            }
            c.prepareStatement(
                "INSERT INTO variants (id, product_id, sku, barcode, size, color, is_default) " +
                    "VALUES (?,?,?,?,?,?,?)",
            ).use { st ->
                for (v in product.variants) {
                    st.setInt(1, v.id); st.setInt(2, product.id); st.setString(3, v.sku)
                    st.setString(4, v.barcode); st.setString(5, v.size); st.setString(6, v.color)
                    st.setInt(7, if (v.isDefault) 1 else 0)
                    st.addBatch()
                }
                // When product.variants is empty, the batch is executed with nothing added and the
                // product ends with no variant rows.
                st.executeBatch()
            }
        }
    }

    /**
     * Removes the product row and its variant rows together in one transaction, keyed by the same
     * id.
     */
    fun removeProduct(id: Int) {
        Db.transaction { c ->
            c.prepareStatement("DELETE FROM products WHERE id = ?").use { it.setInt(1, id); it.executeUpdate() }
            c.prepareStatement("DELETE FROM variants WHERE product_id = ?").use { it.setInt(1, id); it.executeUpdate() }
        }
    }

    /**
     * This is an alias, so groups() also returns the category list with the CategoryOutbox overlay
     * applied.
     */
    fun groups(): List<ProductGroupDto> = categories()

    /**
     * The cached category list overlaid with the unsynced [CategoryOutbox]: an
     * entry with a server id replaces that row, one without upserts by
     * [ProductGroupDto.key], and a delete removes the row by server id.
     */
    fun categories(): List<ProductGroupDto> {
        val base = baseCategories()
        val pending = CategoryOutbox.active()
        // This follows the same merge as mergeWithOverlay, but a create without a server id
        // deduplicates by key instead of SKU.
        if (pending.isEmpty()) return base
        val merged = base.associateBy { it.id }.toMutableMap()
        for (p in pending) {
            if (p.op == "delete") {
                p.serverId?.let { merged.remove(it) }
                continue
            }
            // The overlay row carries the pending entry's overlayId. That id becomes its map key
            // when no server id exists.
            val overlay = ProductGroupDto(p.overlayId, p.key, p.name)
            val sid = p.serverId
            if (sid != null) {
                merged[sid] = overlay
            } else {
                // A local create whose key matches a cached category replaces that category. For
                // example, cached id 3 with key "drinks" and a pending create with key "drinks"
                // leave only the overlay row.
                merged.values.removeIf { it.key == overlay.key }
                merged[overlay.id] = overlay
            }
        }
        return merged.values.sortedBy { it.name }
    }

    private fun baseCategories(): List<ProductGroupDto> {
        return Db.query("SELECT id, key, name FROM product_groups ORDER BY name") {
            ProductGroupDto(it.getInt("id"), it.getString("key"), it.getString("name"))
        }
    }

    /**
     * Delete-then-insert by id acts as an upsert within one transaction. It does not stamp
     * sync_meta.
     */
    fun upsertCategory(group: ProductGroupDto) {
        Db.transaction { c ->
            c.prepareStatement("DELETE FROM product_groups WHERE id = ?").use { it.setInt(1, group.id); it.executeUpdate() }
            c.prepareStatement("INSERT INTO product_groups (id, key, name) VALUES (?,?,?)").use { st ->
                st.setInt(1, group.id); st.setString(2, group.key); st.setString(3, group.name)
                st.executeUpdate()
            }
        }
    }

    fun removeCategory(id: Int) {
        // Only the category row is deleted here; no other table is changed by this call.
        Db.exec("DELETE FROM product_groups WHERE id = ?", id)
    }

    // ----- brands ----------------------------------------------------

    /**
     * The cached brand list overlaid with the unsynced [BrandOutbox], same
     * shape as [categories].
     */
    fun brands(): List<BrandDto> {
        val base = baseBrands()
        val pending = BrandOutbox.active()
        // With no pending brand changes, the cached rows are returned unchanged in SQL name order.
        if (pending.isEmpty()) return base
        val merged = base.associateBy { it.id }.toMutableMap()
        for (p in pending) {
            if (p.op == "delete") {
                p.serverId?.let { merged.remove(it) }
                continue
            }
            val overlay = BrandDto(p.overlayId, p.key, p.name)
            val sid = p.serverId
            if (sid != null) {
                merged[sid] = overlay
            } else {
                // As with categories, an unsynced brand replaces any row with the same key before
                // it is stored under its offline id.
                merged.values.removeIf { it.key == overlay.key }
                merged[overlay.id] = overlay
            }
        }
        return merged.values.sortedBy { it.name }
    }

    private fun baseBrands(): List<BrandDto> {
        return Db.query("SELECT id, key, name FROM brands ORDER BY name") {
            BrandDto(it.getInt("id"), it.getString("key"), it.getString("name"))
        }
    }

    /**
     * Delete-then-insert by id acts as an upsert for a single brand row, without updating
     * sync_meta.
     */
    fun upsertBrand(brand: BrandDto) {
        Db.transaction { c ->
            c.prepareStatement("DELETE FROM brands WHERE id = ?").use { it.setInt(1, brand.id); it.executeUpdate() }
            c.prepareStatement("INSERT INTO brands (id, key, name) VALUES (?,?,?)").use { st ->
                st.setInt(1, brand.id); st.setString(2, brand.key); st.setString(3, brand.name)
                st.executeUpdate()
            }
        }
    }

    /**
     * Deletes one brand row by id through a parameterised statement.
     */
    fun removeBrand(id: Int) {
        Db.exec("DELETE FROM brands WHERE id = ?", id)
    }

    // ----- stock ------------------------------------------------------

    fun replaceStock(levels: List<StockLevelDto>) {
        // Stock is replaced as a full snapshot: every previous level is cleared before the new
        // ones are batched in.
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM stock") }
            c.prepareStatement("INSERT INTO stock (variant_id, quantity) VALUES (?,?)").use { st ->
                for (l in levels) {
                    // Quantity is stored and read back as a string, so stock() hands the text to
                    // callers unchanged. If two rows share a variant_id, toMap keeps the last one
                    // read.
                    st.setInt(1, l.variantId); st.setString(2, l.quantity)
                    st.addBatch()
                }
                st.executeBatch()
            }
        }
        touch("stock")
    }

    /** variantId -> on-hand quantity, straight from the cache. */
    fun stock(): Map<Int, String> =
        Db.query("SELECT variant_id, quantity FROM stock") { it.getInt(1) to it.getString(2) }.toMap()

    // ----- branches ---------------------------------------------------

    fun replaceBranches(branches: List<BranchDto>) {
        // Branches follow the same clear-and-refill snapshot pattern, and the stamp is written
        // under the key "branches".
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM branches") }
            c.prepareStatement("INSERT INTO branches (id, name, address, establishment_code) VALUES (?,?,?,?)")
                .use { st ->
                    for (b in branches) {
                        st.setInt(1, b.id); st.setString(2, b.name)
                        st.setString(3, b.address); st.setString(4, b.establishmentCode)
                        st.addBatch()
                    }
                    st.executeBatch()
                }
        }
        touch("branches")
    }

    /**
     * Branches are returned in id order, and no outbox overlay is applied.
     */
    fun branches(): List<BranchDto> = Db.query("SELECT * FROM branches ORDER BY id") {
        BranchDto(it.getInt("id"), it.getString("name"), it.getString("address"), it.getString("establishment_code"))
    }

    // ----- company ----------------------------------------------------

    fun replaceCompany(company: CompanyDto) {
        // The company is a single row pinned to id 1. ON CONFLICT turns a second call into an
        // update of that same row instead of a second insert.
        Db.transaction { c ->
            c.prepareStatement(
                "INSERT INTO company (id, legal_name, ruc, timbrado, valid_until) VALUES (1,?,?,?,?)\n" +
                    "                   ON CONFLICT(id) DO UPDATE SET\n" +
                    "                     legal_name = excluded.legal_name, ruc = excluded.ruc,\n" +
                    "                     timbrado = excluded.timbrado, valid_until = excluded.valid_until",
            ).use { st ->
                st.setString(1, company.legalName); st.setString(2, company.ruc)
                st.setString(3, company.timbrado); st.setString(4, company.validUntil)
                st.executeUpdate()
            }
        }
        touch("company")
    }

    /**
     * Returns null until replaceCompany has run at least once, because the query then yields no
     * rows.
     */
    fun company(): CompanyDto? = Db.query("SELECT * FROM company WHERE id = 1") {
        CompanyDto(it.getString("legal_name"), it.getString("ruc"), it.getString("timbrado"), it.getString("valid_until"))
    }.firstOrNull()

    // ----- currencies -------------------------------------------------

    fun replaceCurrencies(currencies: List<CurrencyDto>, rates: List<ExchangeRateDto>) {
        // Currencies and rates are cleared and refilled together in one transaction, under the
        // single sync key "currencies".
        Db.transaction { c ->
            c.createStatement().use {
                it.executeUpdate("DELETE FROM currencies")
                it.executeUpdate("DELETE FROM rates")
            }
            c.prepareStatement(
                "INSERT INTO currencies (code, symbol, name, flag, display_decimals, is_base) VALUES (?,?,?,?,?,?)",
            ).use { st ->
                for (cur in currencies) {
                    st.setString(1, cur.code); st.setString(2, cur.symbol); st.setString(3, cur.name)
                    st.setString(4, cur.flag); st.setInt(5, cur.displayDecimals)
                    st.setInt(6, if (cur.isBase) 1 else 0)
                    st.addBatch()
                }
                st.executeBatch()
            }
            c.prepareStatement("INSERT INTO rates (currency, rate, effective_at) VALUES (?,?,?)").use { st ->
                // One row per currency: of several rates for it, the latest effective one is kept.
                for (r in rates.sortedBy { it.effectiveAt }.associateBy { it.currency }.values) {
                    // sortedBy orders the rates by their effectiveAt strings, and associateBy
                    // keeps the last value put for each currency. For example, USD rate 7300 at t1
                    // and 7350 at t2, where t2 sorts later, store only 7350.
                    st.setString(1, r.currency); st.setString(2, r.rate); st.setString(3, r.effectiveAt)
                    st.addBatch()
                }
                st.executeBatch()
            }
        }
        touch("currencies")
    }

    /**
     * The base currency sorts first (is_base 1 before 0), then the rest by code. The id is never
     * stored, so every read fills it with 0.
     */
    fun currencies(): List<CurrencyDto> =
        Db.query("SELECT * FROM currencies ORDER BY is_base DESC, code") {
            CurrencyDto(
                id = 0, code = it.getString("code"), symbol = it.getString("symbol"),
                name = it.getString("name"), flag = it.getString("flag"),
                displayDecimals = it.getInt("display_decimals"), isBase = it.getInt("is_base") == 1,
            )
        }

    /**
     * Maps each currency code to its rate text. Because replaceCurrencies stores one rate per
     * currency, each code appears at most once.
     */
    fun rates(): Map<String, String> =
        Db.query("SELECT currency, rate FROM rates") { it.getString(1) to it.getString(2) }.toMap()

    // ----- users / accounts / customers -------------------------------

    fun replaceUsers(users: List<UserDto>) {
        // Users are cached as id and full name only, replaced as a snapshot.
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM users") }
            c.prepareStatement("INSERT INTO users (id, full_name) VALUES (?,?)").use { st ->
                for (u in users) { st.setInt(1, u.id); st.setString(2, u.fullName); st.addBatch() }
                st.executeBatch()
            }
        }
        touch("users")
    }

    fun users(): List<UserDto> =
        Db.query("SELECT id, full_name FROM users ORDER BY id") { UserDto(it.getInt(1), it.getString(2)) }

    /**
     * Only id, number, name, kind and currency are stored; balances are not written to the cache.
     */
    fun replaceAccounts(accounts: List<AccountDto>) {
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM accounts") }
            c.prepareStatement("INSERT INTO accounts (id, number, name, kind, currency) VALUES (?,?,?,?,?)")
                .use { st ->
                    for (a in accounts) {
                        st.setInt(1, a.id); st.setString(2, a.number); st.setString(3, a.name)
                        st.setString(4, a.kind); st.setString(5, a.currency)
                        st.addBatch()
                    }
                    st.executeBatch()
                }
        }
        touch("accounts")
    }

    fun accounts(): List<AccountDto> = Db.query("SELECT * FROM accounts ORDER BY number") {
        val currency = it.getString("currency")
        // The balance is always built as "0.00" in the account's own currency, since the table has
        // no balance column.
        AccountDto(
            id = it.getInt("id"), number = it.getString("number"), name = it.getString("name"),
            kind = it.getString("kind"), currency = currency, balance = MoneyDto("0.00", it.getString("currency")),
        )
    }

    /**
     * This replaces only the cached base rows. Unsynced CustomerOutbox entries still show through
     * customers() afterwards.
     */
    fun replaceCustomers(customers: List<CustomerDto>) {
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM customers") }
            c.prepareStatement(
                "INSERT INTO customers (id, name, doc_type, doc_number, phone, email, credit_enabled) " +
                    "VALUES (?,?,?,?,?,?,?)",
            ).use { st ->
                for (cu in customers) {
                    st.setInt(1, cu.id); st.setString(2, cu.name); st.setString(3, cu.docType)
                    st.setString(4, cu.docNumber); st.setString(5, cu.phone); st.setString(6, cu.email)
                    st.setInt(7, if (cu.creditEnabled) 1 else 0)
                    st.addBatch()
                }
                st.executeBatch()
            }
        }
        touch("customers")
    }

    /**
     * The cached customer list overlaid with the unsynced [CustomerOutbox]
     * so the list reflects own offline changes at once.
     */
    fun customers(): List<CustomerDto> {
        val base = baseCustomers()
        val pending = CustomerOutbox.active()
        return if (pending.isEmpty()) base else mergeWithCustomerOverlay(base, pending)
    }

    /** Merges the pending overlay onto a base customer list (pure). An entry
     *  with a server id replaces that row; one without upserts by doc number;
     *  a delete removes by server id. */
    private fun mergeWithCustomerOverlay(base: List<CustomerDto>, pending: List<CustomerPending>): List<CustomerDto> {
        // Customers are keyed by id. A pending edit with a server id replaces that row, and a
        // create is matched against existing rows by doc number instead.
        val merged = base.associateBy { it.id }.toMutableMap()
        for (p in pending) {
            if (p.op == "delete") {
                p.serverId?.let { merged.remove(it) }
                continue
            }
            val overlay = CustomerOutbox.overlay(p)
            val sid = p.serverId
            // The continue skips the doc-number dedup, so an edit of a known customer never
            // removes other rows.
            if (sid != null) {
                merged[sid] = overlay
                continue
            }
            // Not yet on server: replace any row sharing this doc number.
            overlay.docNumber?.let { doc -> merged.values.removeIf { it.docNumber == doc } }
            merged[overlay.id] = overlay
        }
        // The merged customers are re-sorted by name because the map does not keep the SQL order.
        return merged.values.sortedBy { it.name }
    }

    private fun baseCustomers(): List<CustomerDto> = Db.query("SELECT * FROM customers ORDER BY name") {
        CustomerDto(
            id = it.getInt("id"), name = it.getString("name"), docType = it.getString("doc_type"),
            docNumber = it.getString("doc_number"), phone = it.getString("phone"),
            email = it.getString("email"), creditEnabled = it.getInt("credit_enabled") == 1,
        )
    }

    /**
     * Replaces one customer row by id with a delete and an insert. sync_meta is not touched.
     */
    fun upsertCustomer(customer: CustomerDto) {
        Db.transaction { c ->
            c.prepareStatement("DELETE FROM customers WHERE id = ?").use { it.setInt(1, customer.id); it.executeUpdate() }
            c.prepareStatement(
                "INSERT INTO customers (id, name, doc_type, doc_number, phone, email, credit_enabled) " +
                    "VALUES (?,?,?,?,?,?,?)",
            ).use { st ->
                st.setInt(1, customer.id); st.setString(2, customer.name); st.setString(3, customer.docType)
                st.setString(4, customer.docNumber); st.setString(5, customer.phone); st.setString(6, customer.email)
                st.setInt(7, if (customer.creditEnabled) 1 else 0)
                st.executeUpdate()
            }
        }
    }

    /** Deletes a customer from the cached list. */
    fun removeCustomer(id: Int) {
        // Removes only the cached base row. A pending CustomerOutbox entry for the same id would
        // still be overlaid by customers().
        Db.exec("DELETE FROM customers WHERE id = ?", id)
    }

    // ----- shift ------------------------------------------------------

    /** Caches an open shift, or clears the slice when there is none. */
    fun replaceShift(shift: ShiftDto?) {
        // The old shift is always cleared first, so at most one row with id 1 exists afterwards.
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM shift") }
            // A null shift leaves the table empty, and shift() then returns null.
            if (shift != null) {
                c.prepareStatement("INSERT INTO shift (id, payload) VALUES (1, ?)").use { st ->
                    st.setString(1, json.encodeToString(ShiftDto.serializer(), shift))
                    st.executeUpdate()
                }
            }
        }
        // The shift key is stamped even when the shift was cleared, so lastSync("shift") reflects
        // the last call either way.
        touch("shift")
    }

    /**
     * Reads back the single JSON document and decodes it with the same Json configuration that was
     * used to write it.
     */
    fun shift(): ShiftDto? = Db.queryOne("SELECT payload FROM shift WHERE id = 1") {
        json.decodeFromString(ShiftDto.serializer(), it.getString(1))
    }

    // ----- sync_meta --------------------------------------------------

    private fun touch(key: String) {
        // Stores the current UTC instant as ISO-8601 text, which Instant.parse in lastSync reads
        // back exactly. ON CONFLICT keeps one row per key and overwrites only its timestamp.
        Db.exec(
            "INSERT INTO sync_meta (key, last_sync_at) VALUES (?, ?) " +
                "ON CONFLICT(key) DO UPDATE SET last_sync_at = excluded.last_sync_at",
            key, Instant.now().toString(),
        )
    }

    /** When a slice was last applied/refreshed, or null if never. */
    fun lastSync(key: String): Instant? =
        Db.queryOne("SELECT last_sync_at FROM sync_meta WHERE key = ?", key) { Instant.parse(it.getString(1)) }
}
