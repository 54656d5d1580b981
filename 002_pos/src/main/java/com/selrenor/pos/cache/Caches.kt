/*
 * Keeps local SQL copies of the catalog, stock, branches, currencies, rates, users, accounts and
 * current shift, and rebuilds DTOs from them for the POS screens. Each replace method clears its
 * tables and batch-inserts the given list inside Db.transaction, then calls touch, which stores
 * the current time in sync_meta under a fixed key. lastSync reads that time back. The readers
 * query the tables directly and map each row to a DTO. The shift is the one entity kept as a JSON
 * payload rather than as columns.
 */
package com.selrenor.pos.cache

import com.selrenor.pos.api.AccountDto
import com.selrenor.pos.api.BranchDto
import com.selrenor.pos.api.CurrencyDto
import com.selrenor.pos.api.ExchangeRateDto
import com.selrenor.pos.api.MoneyDto
import com.selrenor.pos.api.ProductDto
import com.selrenor.pos.api.ProductGroupDto
import com.selrenor.pos.api.ShiftDto
import com.selrenor.pos.api.StockLevelDto
import com.selrenor.pos.api.UserDto
import com.selrenor.pos.api.VariantDto
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * Local caches of the catalog and setup data that the POS needs offline.
 * Each replace* call swaps a table's contents in one transaction and records
 * the sync time under its key.
 */
object Caches {

    /**
     * ignoreUnknownKeys lets a stored shift payload still decode when it has fields that ShiftDto
     * does not declare. explicitNulls = false leaves null properties out of the encoded payload.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    // ---- products & variants & groups ----
    fun replaceCatalog(products: List<ProductDto>, groups: List<ProductGroupDto>) {
        Db.transaction { c ->
            c.createStatement().use {
                // Variants are cleared together with products, so variants of products missing
                // from the new list do not linger.
                it.executeUpdate("DELETE FROM products"); it.executeUpdate("DELETE FROM variants")
                it.executeUpdate("DELETE FROM product_groups")
            }
            // Price is split into two text columns, amount and currency, and products() rebuilds
            // the MoneyDto from them.
            c.prepareStatement("INSERT INTO products (id, sku, barcode, name, group_id, unit, price_amount, price_currency, iva_rate, image_path) VALUES (?,?,?,?,?,?,?,?,?,?)").use { ps ->
                for (p in products) { ps.setInt(1, p.id); ps.setString(2, p.sku); ps.setString(3, p.barcode); ps.setString(4, p.name); ps.setInt(5, p.groupId); ps.setString(6, p.unit); ps.setString(7, p.price.amount); ps.setString(8, p.price.currency); ps.setString(9, p.ivaRate); ps.setString(10, p.imagePath); ps.addBatch() }
                ps.executeBatch()
            }
            // VariantDto carries no product id, so product_id is taken from the enclosing product.
            // One batch covers the variants of every product.
            c.prepareStatement("INSERT INTO variants (id, product_id, sku, barcode, size, color, is_default) VALUES (?,?,?,?,?,?,?)").use { ps ->
                for (p in products) for (v in p.variants) { ps.setInt(1, v.id); ps.setInt(2, p.id); ps.setString(3, v.sku); ps.setString(4, v.barcode); ps.setString(5, v.size); ps.setString(6, v.color); ps.setInt(7, if (v.isDefault) 1 else 0); ps.addBatch() }
                ps.executeBatch()
            }
            c.prepareStatement("INSERT INTO product_groups (id, key, name) VALUES (?,?,?)").use { ps ->
                for (g in groups) { ps.setInt(1, g.id); ps.setString(2, g.key); ps.setString(3, g.name); ps.addBatch() }
                ps.executeBatch()
            }
        }
        // touch runs only after the transaction block returns, so an exception inside it skips the
        // watermark update. touch upserts one sync_meta row per key with Instant.now() as ISO-8601
        // text, the form Instant.parse reads in lastSync.
        touch("catalog")
    }

    fun products(): List<ProductDto> {
        // Variants are loaded first and grouped in memory by product_id. groupBy keeps the id
        // order within each group. For example, rows (1, p5), (2, p7) and (3, p5) become {5: [1,
        // 3], 7: [2]}.
        val variantsByProduct = Db.query("SELECT id, product_id, sku, barcode, size, color, is_default FROM variants ORDER BY id") { rs ->
            rs.getInt("product_id") to VariantDto(rs.getInt("id"), rs.getString("sku"), rs.getString("barcode"), rs.getString("size"), rs.getString("color"), rs.getInt("is_default") == 1)
        }.groupBy({ it.first }, { it.second })
        // A product with no variant rows gets an empty list through orEmpty rather than null.
        return Db.query("SELECT * FROM products ORDER BY name") { rs ->
            ProductDto(rs.getInt("id"), rs.getString("sku"), rs.getString("barcode"), rs.getString("name"),
                rs.getInt("group_id"), rs.getString("unit"),
                MoneyDto(rs.getString("price_amount"), rs.getString("price_currency")),
                rs.getString("iva_rate"), rs.getString("image_path"),
                variants = variantsByProduct[rs.getInt("id")].orEmpty())
        }
    }

    /**
     * Groups come back in id order, while products come back sorted by name.
     */
    fun groups(): List<ProductGroupDto> = Db.query("SELECT id, key, name FROM product_groups ORDER BY id") { rs ->
        ProductGroupDto(rs.getInt("id"), rs.getString("key"), rs.getString("name"))
    }

    // ---- stock ----
    fun replaceStock(levels: List<StockLevelDto>) {
        // Quantity is kept as the string the DTO carries. stock() returns it unparsed, keyed by
        // variant id. If two rows share a variant id, toMap keeps the last one read.
        Db.transaction { c -> c.createStatement().use { it.executeUpdate("DELETE FROM stock") }
            c.prepareStatement("INSERT INTO stock (variant_id, quantity) VALUES (?,?)").use { ps ->
                for (l in levels) { ps.setInt(1, l.variantId); ps.setString(2, l.quantity); ps.addBatch() }
                ps.executeBatch()
            }
        }
        touch("stock")
    }
    /** variantId -> quantity. */
    fun stock(): Map<Int, String> = Db.query("SELECT variant_id, quantity FROM stock") { rs -> rs.getInt(1) to rs.getString(2) }.toMap()

    // ---- branches ----
    fun replaceBranches(branches: List<BranchDto>) {
        Db.transaction { c -> c.createStatement().use { it.executeUpdate("DELETE FROM branches") }
            c.prepareStatement("INSERT INTO branches (id, name, address, establishment_code) VALUES (?,?,?,?)").use { ps ->
                for (b in branches) { ps.setInt(1, b.id); ps.setString(2, b.name); ps.setString(3, b.address); ps.setString(4, b.establishmentCode); ps.addBatch() }
                ps.executeBatch()
            }
        }
        touch("branches")
    }
    /**
     * Rows are ordered by id, the order in which branches are listed.
     */
    fun branches(): List<BranchDto> = Db.query("SELECT * FROM branches ORDER BY id") { rs ->
        BranchDto(rs.getInt("id"), rs.getString("name"), rs.getString("address"), rs.getString("establishment_code"))
    }

    // ---- currencies & rates ----
    fun replaceCurrencies(currencies: List<CurrencyDto>, rates: List<ExchangeRateDto>) {
        // Currencies and rates are replaced together, so the rates table always matches the last
        // currency sync.
        Db.transaction { c ->
            c.createStatement().use { it.executeUpdate("DELETE FROM currencies"); it.executeUpdate("DELETE FROM rates") }
            c.prepareStatement("INSERT INTO currencies (code, symbol, name, flag, display_decimals, is_base) VALUES (?,?,?,?,?,?)").use { ps ->
                for (cu in currencies) { ps.setString(1, cu.code); ps.setString(2, cu.symbol); ps.setString(3, cu.name); ps.setString(4, cu.flag); ps.setInt(5, cu.displayDecimals); ps.setInt(6, if (cu.isBase) 1 else 0); ps.addBatch() }
                ps.executeBatch()
            }
            // effective_at is stored as the DTO's string, and rates() does not read it back.
            c.prepareStatement("INSERT INTO rates (currency, rate, effective_at) VALUES (?,?,?)").use { ps ->
                for (r in rates) { ps.setString(1, r.currency); ps.setString(2, r.rate); ps.setString(3, r.effectiveAt); ps.addBatch() }
                ps.executeBatch()
            }
        }
        touch("currencies")
    }
    /**
     * is_base DESC puts the base currency first, with the rest in code order. The table stores no
     * id, so every CurrencyDto is built with id 0.
     */
    fun currencies(): List<CurrencyDto> = Db.query("SELECT * FROM currencies ORDER BY is_base DESC, code") { rs ->
        CurrencyDto(0, rs.getString("code"), rs.getString("symbol"), rs.getString("name"), rs.getString("flag"), rs.getInt("display_decimals"), rs.getInt("is_base") == 1)
    }
    /**
     * Gives a currency-to-rate map. If several rows share a currency, toMap keeps the last one the
     * query returns.
     */
    fun rates(): Map<String, String> = Db.query("SELECT currency, rate FROM rates") { rs -> rs.getString(1) to rs.getString(2) }.toMap()

    // ---- generic users / accounts / shift ----
    fun replaceUsers(users: List<UserDto>) {
        // Only id and full name are kept per user.
        Db.transaction { c -> c.createStatement().use { it.executeUpdate("DELETE FROM users") }
            c.prepareStatement("INSERT INTO users (id, full_name) VALUES (?,?)").use { ps ->
                for (u in users) { ps.setInt(1, u.id); ps.setString(2, u.fullName); ps.addBatch() }
                ps.executeBatch()
            }
        }
        touch("users")
    }
    fun users(): List<UserDto> = Db.query("SELECT id, full_name FROM users ORDER BY id") { rs -> UserDto(rs.getInt(1), rs.getString(2)) }

    fun replaceAccounts(accounts: List<AccountDto>) {
        Db.transaction { c -> c.createStatement().use { it.executeUpdate("DELETE FROM accounts") }
            c.prepareStatement("INSERT INTO accounts (id, number, name, kind, currency) VALUES (?,?,?,?,?)").use { ps ->
                for (a in accounts) { ps.setInt(1, a.id); ps.setString(2, a.number); ps.setString(3, a.name); ps.setString(4, a.kind); ps.setString(5, a.currency); ps.addBatch() }
                ps.executeBatch()
            }
        }
        touch("accounts")
    }
    /**
     * Accounts are ordered by number. No balance column exists, so the sixth field is always 0.00
     * in the account's own currency.
     */
    fun accounts(): List<AccountDto> = Db.query("SELECT * FROM accounts ORDER BY number") { rs ->
        AccountDto(rs.getInt("id"), rs.getString("number"), rs.getString("name"), rs.getString("kind"), rs.getString("currency"), MoneyDto("0.00", rs.getString("currency")))
    }

    /**
     * The shift table holds at most one row, with the fixed id 1. Passing null clears it, and
     * touch("shift") is still recorded.
     */
    fun replaceShift(shift: ShiftDto?) {
        Db.transaction { c -> c.createStatement().use { it.executeUpdate("DELETE FROM shift") }
            // The whole ShiftDto is serialized with the lenient json instance above. That way a
            // later read tolerates fields that ShiftDto does not declare.
            if (shift != null) c.prepareStatement("INSERT INTO shift (id, payload) VALUES (1, ?)").use { ps -> ps.setString(1, json.encodeToString(ShiftDto.serializer(), shift)); ps.executeUpdate() }
        }
        touch("shift")
    }
    /**
     * Reads the row with id 1 that replaceShift wrote and decodes its JSON payload back into a
     * ShiftDto.
     */
    fun shift(): ShiftDto? = Db.queryOne("SELECT payload FROM shift WHERE id = 1") { rs -> json.decodeFromString(ShiftDto.serializer(), rs.getString(1)) }

    // ---- sync watermarks ----
    private fun touch(key: String) = Db.exec(
        "INSERT INTO sync_meta (key, last_sync_at) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET last_sync_at = excluded.last_sync_at",
        key, Instant.now().toString(),
    )
    /** Time of the last sync recorded for [key]; null if none was recorded. */
    fun lastSync(key: String): Instant? = Db.queryOne("SELECT last_sync_at FROM sync_meta WHERE key = ?", key) { rs -> Instant.parse(rs.getString(1)) }
}
