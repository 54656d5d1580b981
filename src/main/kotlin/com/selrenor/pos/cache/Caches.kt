/*
 * Keeps a local SQL copy of server reference data for offline use and reads it back as the API
 * DTOs. Most replace methods wipe their tables and batch-insert the new rows inside one
 * Db.transaction; replaceCompany instead upserts its single row. Every replace method then stamps
 * sync_meta with its dataset key and the current time, which lastSync reads back. The product,
 * category, brand and customer readers merge stored rows with pending Outbox entries of their
 * kind: deletes drop a row by server id, edits swap it, and offline creates appear under a
 * negative id taken from the outbox row. The single-record upsert and remove methods never touch
 * the sync stamp, and the shift is kept as one serialized JSON row.
 */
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
import com.selrenor.pos.catalog.VariantGen
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.time.Instant

/**
 * Typed access to the offline catalog cache. Each `replace…` writes a dataset
 * inside one transaction; each getter reads back and maps rows to the wire DTO model.
 *
 * Graph-shaped data (products ↔ variants) is stored flat and re-assembled on read.
 */
object Caches {
    /**
     * Shared serializer for outbox payloads and the shift row. Unknown JSON keys are skipped on
     * decode. With explicitNulls off, null properties are omitted on encode and absent nullable
     * ones read as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    // --- products / variants / groups / brands -------------------------------

    /** Replaces all catalog slices (products, groups, brands) in a single transaction. */
    fun replaceCatalog(
        products: List<ProductDto>,
        groups: List<ProductGroupDto>,
        brands: List<BrandDto> = emptyList(),
    ) {
        // All four tables are cleared and refilled in one transaction, so a committed state never
        // holds products without their variants or a half-loaded catalog.
        Db.transaction { c ->
            c.createStatement().use {
                it.executeUpdate("DELETE FROM products")
                it.executeUpdate("DELETE FROM variants")
                it.executeUpdate("DELETE FROM product_groups")
                it.executeUpdate("DELETE FROM brands")
            }
            c.prepareStatement(
                "INSERT INTO products (id, sku, barcode, name, group_id, brand_id, unit, price_amount, price_currency, iva_rate, image_path) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?)",
            ).use { st ->
                products.forEach { p ->
                    st.setInt(1, p.id); st.setString(2, p.sku); st.setString(3, p.barcode)
                    st.setString(4, p.name); st.setInt(5, p.groupId)
                    // JDBC setInt takes a primitive, so a missing brand is written as an explicit
                    // SQL NULL; baseProducts turns it back into null through wasNull.
                    if (p.brandId != null) st.setInt(6, p.brandId) else st.setNull(6, java.sql.Types.INTEGER)
                    st.setString(7, p.unit); st.setString(8, p.price.amount)
                    st.setString(9, p.price.currency); st.setString(10, p.ivaRate)
                    st.setString(11, p.imagePath)
                    // Rows are queued and sent together by executeBatch; an empty product list
                    // queues nothing and leaves the table empty after the delete.
                    st.addBatch()
                }
                st.executeBatch()
            }
            // Each variant row is stored with the owning product's id from the outer loop as
            // product_id, which is what baseProducts groups on when reading back.
            c.prepareStatement(
                "INSERT INTO variants (id, product_id, sku, barcode, size, color, is_default) VALUES (?,?,?,?,?,?,?)",
            ).use { st ->
                products.forEach { p ->
                    p.variants.forEach { v ->
                        st.setInt(1, v.id); st.setInt(2, p.id); st.setString(3, v.sku)
                        st.setString(4, v.barcode); st.setString(5, v.size)
                        st.setString(6, v.color); st.setInt(7, if (v.isDefault) 1 else 0)
                        st.addBatch()
                    }
                }
                st.executeBatch()
            }
            // Brands default to an empty list, so a call without them leaves the brands table
            // empty after the delete above.
            c.prepareStatement("INSERT INTO product_groups (id, key, name) VALUES (?,?,?)").use { st ->
                groups.forEach { g -> st.setInt(1, g.id); st.setString(2, g.key); st.setString(3, g.name); st.addBatch() }
                st.executeBatch()
            }
            c.prepareStatement("INSERT INTO brands (id, key, name) VALUES (?,?,?)").use { st ->
                brands.forEach { b -> st.setInt(1, b.id); st.setString(2, b.key); st.setString(3, b.name); st.addBatch() }
                st.executeBatch()
            }
        }
        // Reached only after the transaction block returns, so the catalog stamp follows a
        // completed write.
        touch("catalog")
    }

    /** All cached catalog products with their variants, in name order. */
    fun products(): List<ProductDto> {
        // Pending offline edits/deletes shadow their server rows.
        val overlays = Outbox.overlayLatest("product")
        // Base rows already come sorted by name and are returned unchanged when nothing is
        // pending.
        val base = baseProducts()
        if (overlays.isEmpty()) return base
        // Keyed by id so an overlay with a server id replaces or removes exactly that product
        // while the other rows keep their order.
        val merged = base.associateByTo(LinkedHashMap()) { it.id }
        // Overlays are applied in the order returned, so a later entry for the same id overwrites
        // an earlier one. A delete without a remote id has nothing to remove and is skipped.
        for (row in overlays) {
            when (row.action) {
                "delete" -> row.remoteId?.let { merged.remove(it) }
                else -> {
                    val dto = productOverlay(row)
                    // An edit to an already synced product swaps in the rebuilt row under the same
                    // server id.
                    if (row.remoteId != null) merged[dto.id] = dto
                    else {
                        // Offline create → one synthetic row: replace the matching
                        // SKU placeholder so a draft never shows twice.
                        merged.values.removeIf { it.sku == dto.sku }
                        // Example: outbox row 7 creating SKU X first removes every cached row with
                        // SKU X, from the server or another draft, then adds the draft under id
                        // -7.
                        merged[dto.id] = dto
                    }
                }
            }
        }
        // Re-sorted because swapped and synthetic rows break the name order the base query gave.
        return merged.values.sortedBy { it.name }
    }

    /** Synthetic cached row for a pending product upsert, built from its raw fields. */
    private fun productOverlay(row: OutboxRow): ProductDto {
        // Only the nested request object of the stored payload is read.
        val r = json.decodeFromString<ProductPayload>(row.payloadJson).request
        val sizes = csvList(r.sizes)
        val colors = csvList(r.colors)
        // Negative ids never collide with server ids.
        val synthId = row.remoteId ?: -row.id
        // Example: outbox row 12 with no remote id becomes product -12. The currency is fixed to
        // PYG. The variants are generated from the SKU, the barcode, the sizes and the colors,
        // with -row.id * 1000 (here -12000) as the last argument.
        return ProductDto(
            id = synthId,
            sku = r.sku,
            barcode = r.barcode.ifBlank { null },
            name = r.name,
            groupId = r.groupId,
            brandId = r.brandId,
            unit = r.unit,
            price = MoneyDto(r.price, "PYG"),
            ivaRate = r.ivaRate,
            imagePath = r.imagePath,
            sizes = sizes,
            colors = colors,
            variants = VariantGen.build(r.sku, r.barcode.ifBlank { null }, sizes, colors, -row.id * 1000),
        )
    }

    /**
     * Splits on commas, trims, drops empty pieces and removes repeats, keeping first-seen order.
     * For example, " S, M,,S " gives [S, M].
     */
    private fun csvList(value: String): List<String> =
        value.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    private fun baseProducts(): List<ProductDto> {
        // All variants are loaded in one query and grouped by product_id. Because the query orders
        // by id and groupBy keeps encounter order, each product's variants stay in id order.
        val variantsByProduct = Db.query("SELECT id, product_id, sku, barcode, size, color, is_default FROM variants ORDER BY id") { rs ->
            rs.getInt("product_id") to VariantDto(
                id = rs.getInt("id"), sku = rs.getString("sku"), barcode = rs.getString("barcode"),
                size = rs.getString("size"), color = rs.getString("color"), isDefault = rs.getInt("is_default") == 1,
            )
        }.groupBy({ it.first }, { it.second })

        // getInt yields 0 for a NULL brand_id, so wasNull must be checked right after that read;
        // the named arguments are evaluated in written order, which keeps them adjacent. Products
        // without variant rows get an empty list.
        return Db.query("SELECT * FROM products ORDER BY name") { rs ->
            ProductDto(
                id = rs.getInt("id"), sku = rs.getString("sku"), barcode = rs.getString("barcode"),
                name = rs.getString("name"), groupId = rs.getInt("group_id"),
                brandId = rs.getInt("brand_id").takeUnless { rs.wasNull() },
                unit = rs.getString("unit"), price = MoneyDto(rs.getString("price_amount"), rs.getString("price_currency")),
                ivaRate = rs.getString("iva_rate"), imagePath = rs.getString("image_path"),
                variants = variantsByProduct[rs.getInt("id")].orEmpty(),
            )
        }
    }

    /** Local insert/update of one product together with its variants. */
    fun upsertProduct(product: ProductDto) {
        // Delete-then-insert in one transaction acts as a replace. Variants missing from the new
        // DTO are dropped rather than kept.
        Db.transaction { c ->
            c.prepareStatement("DELETE FROM products WHERE id = ?").use { it.setInt(1, product.id); it.executeUpdate() }
            c.prepareStatement("DELETE FROM variants WHERE product_id = ?").use { it.setInt(1, product.id); it.executeUpdate() }
            c.prepareStatement(
                "INSERT INTO products (id, sku, barcode, name, group_id, brand_id, unit, price_amount, price_currency, iva_rate, image_path) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?)",
            ).use { st ->
                st.setInt(1, product.id); st.setString(2, product.sku); st.setString(3, product.barcode)
                st.setString(4, product.name); st.setInt(5, product.groupId)
                if (product.brandId != null) st.setInt(6, product.brandId) else st.setNull(6, java.sql.Types.INTEGER)
                st.setString(7, product.unit); st.setString(8, product.price.amount)
                st.setString(9, product.price.currency); st.setString(10, product.ivaRate)
                st.setString(11, product.imagePath); st.executeUpdate()
            }
            // An empty variants list leaves the product stored with none.
            c.prepareStatement(
                "INSERT INTO variants (id, product_id, sku, barcode, size, color, is_default) VALUES (?,?,?,?,?,?,?)",
            ).use { st ->
                product.variants.forEach { v ->
                    st.setInt(1, v.id); st.setInt(2, product.id); st.setString(3, v.sku)
                    st.setString(4, v.barcode); st.setString(5, v.size); st.setString(6, v.color)
                    st.setInt(7, if (v.isDefault) 1 else 0); st.addBatch()
                }
                st.executeBatch()
            }
        }
    }

    fun removeProduct(id: Int) {
        // Both deletes share a transaction, so a committed state never keeps variants whose
        // product is gone.
        Db.transaction { c ->
            c.prepareStatement("DELETE FROM products WHERE id = ?").use { it.setInt(1, id); it.executeUpdate() }
            c.prepareStatement("DELETE FROM variants WHERE product_id = ?").use { it.setInt(1, id); it.executeUpdate() }
        }
    }

    // --- groups ----------------------------------------------------------------

    fun groups(): List<ProductGroupDto> = categories()

    /**
     * Merges pending category outbox entries the same way products() does, except that an offline
     * create displaces rows with the same key instead of the same SKU.
     */
    fun categories(): List<ProductGroupDto> {
        val overlays = Outbox.overlayLatest("category")
        val base = baseCategories()
        if (overlays.isEmpty()) return base
        val merged = base.associateByTo(LinkedHashMap()) { it.id }
        for (row in overlays) {
            when (row.action) {
                "delete" -> row.remoteId?.let { merged.remove(it) }
                else -> {
                    // Example: outbox row 5 with no remote id yields group id -5.
                    val r = json.decodeFromString<ClassificationPayload>(row.payloadJson).request
                    val dto = ProductGroupDto(id = row.remoteId ?: -row.id, key = r.key, name = r.name)
                    if (row.remoteId != null) merged[dto.id] = dto
                    else {
                        // Every row sharing the key, whether from the server or another draft, is
                        // removed before the draft is added.
                        merged.values.removeIf { it.key == dto.key }
                        merged[dto.id] = dto
                    }
                }
            }
        }
        // Re-sorted by name because swapped and synthetic rows end up out of order in the map.
        return merged.values.sortedBy { it.name }
    }

    private fun baseCategories(): List<ProductGroupDto> =
        Db.query("SELECT id, key, name FROM product_groups ORDER BY name") { rs ->
            ProductGroupDto(rs.getInt("id"), rs.getString("key"), rs.getString("name"))
        }

    /**
     * Replaces by id: any existing row is deleted and the new one inserted, both inside one
     * transaction.
     */
    fun upsertCategory(group: ProductGroupDto) {
        Db.transaction { c ->
            c.prepareStatement("DELETE FROM product_groups WHERE id = ?").use { it.setInt(1, group.id); it.executeUpdate() }
            c.prepareStatement("INSERT INTO product_groups (id, key, name) VALUES (?,?,?)").use { st ->
                st.setInt(1, group.id); st.setString(2, group.key); st.setString(3, group.name); st.executeUpdate()
            }
        }
    }

    /**
     * A single statement, so no transaction wrapper is used.
     */
    fun removeCategory(id: Int) {
        Db.exec("DELETE FROM product_groups WHERE id = ?", id)
    }

    // --- brands ----------------------------------------------------------------

    fun brands(): List<BrandDto> {
        // Same merge as categories(), driven by brand outbox entries and producing BrandDto rows.
        val overlays = Outbox.overlayLatest("brand")
        val base = baseBrands()
        if (overlays.isEmpty()) return base
        val merged = base.associateByTo(LinkedHashMap()) { it.id }
        for (row in overlays) {
            when (row.action) {
                "delete" -> row.remoteId?.let { merged.remove(it) }
                else -> {
                    val r = json.decodeFromString<ClassificationPayload>(row.payloadJson).request
                    val dto = BrandDto(id = row.remoteId ?: -row.id, key = r.key, name = r.name)
                    if (row.remoteId != null) merged[dto.id] = dto
                    else {
                        // Rows sharing the draft's key are removed so the brand shows only once.
                        merged.values.removeIf { it.key == dto.key }
                        merged[dto.id] = dto
                    }
                }
            }
        }
        return merged.values.sortedBy { it.name }
    }

    private fun baseBrands(): List<BrandDto> =
        Db.query("SELECT id, key, name FROM brands ORDER BY name") { rs ->
            BrandDto(rs.getInt("id"), rs.getString("key"), rs.getString("name"))
        }

    /**
     * Replaces the brand with this id by a delete followed by an insert inside one transaction.
     */
    fun upsertBrand(brand: BrandDto) {
        Db.transaction { c ->
            c.prepareStatement("DELETE FROM brands WHERE id = ?").use { it.setInt(1, brand.id); it.executeUpdate() }
            c.prepareStatement("INSERT INTO brands (id, key, name) VALUES (?,?,?)").use { st ->
                st.setInt(1, brand.id); st.setString(2, brand.key); st.setString(3, brand.name); st.executeUpdate()
            }
        }
    }

    fun removeBrand(id: Int) {
        Db.exec("DELETE FROM brands WHERE id = ?", id)
    }

    // --- stock -----------------------------------------------------------------

    fun replaceStock(levels: List<StockLevelDto>) {
        // The whole stock table is rebuilt from the given levels; an empty list clears it.
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM stock") }
            // Quantities are bound as strings, exactly as the DTO holds them.
            c.prepareStatement("INSERT INTO stock (variant_id, quantity) VALUES (?,?)").use { st ->
                levels.forEach { s -> st.setInt(1, s.variantId); st.setString(2, s.quantity); st.addBatch() }
                st.executeBatch()
            }
        }
        touch("stock")
    }

    /** variantId → quantity (string) map. */
    fun stock(): Map<Int, String> =
        Db.query("SELECT variant_id, quantity FROM stock") { rs -> rs.getInt(1) to rs.getString(2) }.toMap()

    // --- branches / company ------------------------------------------------------

    fun replaceBranches(branches: List<BranchDto>) {
        // Branches are wiped and reinserted together, so removed branches disappear on the next
        // sync.
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM branches") }
            c.prepareStatement("INSERT INTO branches (id, name, address, establishment_code) VALUES (?,?,?,?)").use { st ->
                branches.forEach { b ->
                    st.setInt(1, b.id); st.setString(2, b.name)
                    st.setString(3, b.address); st.setString(4, b.establishmentCode); st.addBatch()
                }
                st.executeBatch()
            }
        }
        touch("branches")
    }

    /**
     * Ordered by id, not by name like the catalog readers.
     */
    fun branches(): List<BranchDto> =
        Db.query("SELECT * FROM branches ORDER BY id") { rs ->
            BranchDto(rs.getInt("id"), rs.getString("name"), rs.getString("address"), rs.getString("establishment_code"))
        }

    /**
     * The company is always stored as row id 1. ON CONFLICT turns a second call into an update of
     * that row, so at most one company row exists.
     */
    fun replaceCompany(company: CompanyDto) {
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
     * Yields null when no company has been cached yet.
     */
    fun company(): CompanyDto? =
        Db.query("SELECT * FROM company WHERE id = 1") { rs ->
            CompanyDto(rs.getString("legal_name"), rs.getString("ruc"), rs.getString("timbrado"), rs.getString("valid_until"))
        }.firstOrNull()

    // --- currencies / rates --------------------------------------------------------

    fun replaceCurrencies(currencies: List<CurrencyDto>, rates: List<ExchangeRateDto>) {
        // Currencies and rates are cleared together so rates never refer to a currency list from
        // an earlier sync.
        Db.transaction { c ->
            c.createStatement().use {
                it.executeUpdate("DELETE FROM currencies")
                it.executeUpdate("DELETE FROM rates")
            }
            c.prepareStatement(
                "INSERT INTO currencies (code, symbol, name, flag, display_decimals, is_base) VALUES (?,?,?,?,?,?)",
            ).use { st ->
                currencies.forEach { cu ->
                    st.setString(1, cu.code); st.setString(2, cu.symbol); st.setString(3, cu.name)
                    st.setString(4, cu.flag); st.setInt(5, cu.displayDecimals)
                    st.setInt(6, if (cu.isBase) 1 else 0); st.addBatch()
                }
                st.executeBatch()
            }
            // Example: two rates for one currency effective at t1 < t2 are sorted, and associateBy
            // keeps the last one seen, t2. effectiveAt is compared as text, so the order is
            // lexical.
            c.prepareStatement("INSERT INTO rates (currency, rate, effective_at) VALUES (?,?,?)").use { st ->
                // One row per currency: of several rates for it, the latest effective one is kept.
                rates.sortedBy { it.effectiveAt }.associateBy { it.currency }.values.forEach { r ->
                    st.setString(1, r.currency); st.setString(2, r.rate); st.setString(3, r.effectiveAt); st.addBatch()
                }
                st.executeBatch()
            }
        }
        touch("currencies")
    }

    /**
     * The base currency comes first, then the rest by code. The id field is set to 0 because the
     * table stores no id.
     */
    fun currencies(): List<CurrencyDto> =
        Db.query("SELECT * FROM currencies ORDER BY is_base DESC, code") { rs ->
            CurrencyDto(0, rs.getString("code"), rs.getString("symbol"), rs.getString("name"),
                rs.getString("flag"), rs.getInt("display_decimals"), rs.getInt("is_base") == 1)
        }

    /**
     * Maps currency code to rate text; the replace step writes one row per currency, so no key
     * repeats.
     */
    fun rates(): Map<String, String> =
        Db.query("SELECT currency, rate FROM rates") { rs -> rs.getString(1) to rs.getString(2) }.toMap()

    // --- users / accounts / customers --------------------------------------------------

    fun replaceUsers(users: List<UserDto>) {
        // Users are fully replaced; only id and full name are cached.
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM users") }
            c.prepareStatement("INSERT INTO users (id, full_name) VALUES (?,?)").use { st ->
                users.forEach { u -> st.setInt(1, u.id); st.setString(2, u.fullName); st.addBatch() }
                st.executeBatch()
            }
        }
        touch("users")
    }

    /**
     * Ordered by id.
     */
    fun users(): List<UserDto> =
        Db.query("SELECT id, full_name FROM users ORDER BY id") { rs -> UserDto(rs.getInt(1), rs.getString(2)) }

    /**
     * Accounts are wiped and reinserted as one set.
     */
    fun replaceAccounts(accounts: List<AccountDto>) {
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM accounts") }
            c.prepareStatement("INSERT INTO accounts (id, number, name, kind, currency) VALUES (?,?,?,?,?)").use { st ->
                accounts.forEach { a ->
                    st.setInt(1, a.id); st.setString(2, a.number); st.setString(3, a.name)
                    st.setString(4, a.kind); st.setString(5, a.currency); st.addBatch()
                }
                st.executeBatch()
            }
        }
        touch("accounts")
    }

    /**
     * The last field is always a zero MoneyDto ("0.00") in the account's own currency; no amount
     * is stored in the table.
     */
    fun accounts(): List<AccountDto> =
        Db.query("SELECT * FROM accounts ORDER BY number") { rs ->
            AccountDto(rs.getInt("id"), rs.getString("number"), rs.getString("name"),
                rs.getString("kind"), rs.getString("currency"), MoneyDto("0.00", rs.getString("currency")))
        }

    /**
     * Customers are fully replaced, with the credit flag stored as 1 or 0.
     */
    fun replaceCustomers(customers: List<CustomerDto>) {
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM customers") }
            c.prepareStatement(
                "INSERT INTO customers (id, name, doc_type, doc_number, phone, email, credit_enabled) VALUES (?,?,?,?,?,?,?)",
            ).use { st ->
                customers.forEach { cu ->
                    st.setInt(1, cu.id); st.setString(2, cu.name); st.setString(3, cu.docType)
                    st.setString(4, cu.docNumber); st.setString(5, cu.phone); st.setString(6, cu.email)
                    st.setInt(7, if (cu.creditEnabled) 1 else 0); st.addBatch()
                }
                st.executeBatch()
            }
        }
        touch("customers")
    }

    fun customers(): List<CustomerDto> {
        // Pending offline edits/deletes shadow their server rows.
        val overlays = Outbox.overlayLatest("customer")
        val base = baseCustomers()
        // Without pending customer entries the name-sorted base list is returned directly.
        if (overlays.isEmpty()) return base
        val merged = base.associateByTo(LinkedHashMap()) { it.id }
        for (row in overlays) {
            when (row.action) {
                "delete" -> row.remoteId?.let { merged.remove(it) }
                else -> {
                    val dto = customerOverlay(row)
                    if (row.remoteId != null) merged[dto.id] = dto
                    else {
                        // Offline create → one synthetic row: replace the matching
                        // document-number placeholder so a draft never shows twice.
                        dto.docNumber?.let { doc -> merged.values.removeIf { it.docNumber == doc } }
                        // When the draft's document number is null, no row is removed before it is
                        // added.
                        merged[dto.id] = dto
                    }
                }
            }
        }
        // Re-sorted by name after the merge.
        return merged.values.sortedBy { it.name }
    }

    /** Synthetic cached row for a pending customer upsert, built from its raw fields. */
    private fun customerOverlay(row: OutboxRow): CustomerDto {
        val r = json.decodeFromString<CustomerPayload>(row.payloadJson).request
        // Blank document number, phone and email become null, and every draft gets creditEnabled
        // false.
        return CustomerDto(
            id = row.remoteId ?: -row.id,
            name = r.name,
            docType = r.docType,
            docNumber = r.docNumber.ifBlank { null },
            phone = r.phone.ifBlank { null },
            email = r.email.ifBlank { null },
            creditEnabled = false,
        )
    }

    /**
     * credit_enabled maps to true only for the value 1; any other value reads as false.
     */
    private fun baseCustomers(): List<CustomerDto> =
        Db.query("SELECT * FROM customers ORDER BY name") { rs ->
            CustomerDto(rs.getInt("id"), rs.getString("name"), rs.getString("doc_type"),
                rs.getString("doc_number"), rs.getString("phone"), rs.getString("email"),
                rs.getInt("credit_enabled") == 1)
        }

    /**
     * Replaces the customer with this id by a delete followed by an insert inside one transaction.
     */
    fun upsertCustomer(customer: CustomerDto) {
        Db.transaction { c ->
            c.prepareStatement("DELETE FROM customers WHERE id = ?").use { it.setInt(1, customer.id); it.executeUpdate() }
            c.prepareStatement(
                "INSERT INTO customers (id, name, doc_type, doc_number, phone, email, credit_enabled) VALUES (?,?,?,?,?,?,?)",
            ).use { st ->
                st.setInt(1, customer.id); st.setString(2, customer.name); st.setString(3, customer.docType)
                st.setString(4, customer.docNumber); st.setString(5, customer.phone); st.setString(6, customer.email)
                st.setInt(7, if (customer.creditEnabled) 1 else 0); st.executeUpdate()
            }
        }
    }

    /**
     * Deletes by id only; no outbox entry is involved.
     */
    fun removeCustomer(id: Int) {
        Db.exec("DELETE FROM customers WHERE id = ?", id)
    }

    // --- shift (stored as its JSON DTO) ---------------------------------------------------

    fun replaceShift(shift: ShiftDto?) {
        // A null shift just empties the table; otherwise a single JSON row with id 1 is written.
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM shift") }
            if (shift != null) {
                c.prepareStatement("INSERT INTO shift (id, payload) VALUES (1, ?)").use { st ->
                    st.setString(1, json.encodeToString(shift)); st.executeUpdate()
                }
            }
        }
        touch("shift")
    }

    /**
     * Decoded with the same lenient serializer, so JSON keys not declared in ShiftDto are skipped.
     */
    fun shift(): ShiftDto? =
        Db.queryOne("SELECT payload FROM shift WHERE id = 1") { rs ->
            json.decodeFromString<ShiftDto>(rs.getString(1))
        }

    // --- meta ----------------------------------------------------------------------------

    private fun touch(key: String) {
        // Upserts one row per dataset key. The time is stored as ISO-8601 text from
        // Instant.toString.
        Db.exec(
            "INSERT INTO sync_meta (key, last_sync_at) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET last_sync_at = excluded.last_sync_at",
            key, Instant.now().toString(),
        )
    }

    /**
     * Instant.parse reads back the text written by touch. Keys are the dataset names passed there,
     * such as catalog, stock or shift.
     */
    fun lastSync(key: String): Instant? =
        Db.queryOne("SELECT last_sync_at FROM sync_meta WHERE key = ?", key) { rs -> Instant.parse(rs.getString(1)) }
}
