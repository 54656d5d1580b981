/*
 * Keeps a local copy of server data (catalog, stock, branches, company, currencies and rates,
 * users, accounts and the open shift) in the app database through Db. Each replace method deletes
 * the rows of its table or tables and reinserts the given lists inside one Db.transaction block.
 * After that block returns, it records the time under a fixed key through touch. Reader methods
 * rebuild DTOs from those rows with Db.query or Db.queryOne, and lastSync reports when a key was
 * last written.
 */
package com.selrenor.pos.cache

import com.selrenor.pos.api.AccountDto
import com.selrenor.pos.api.BranchDto
import com.selrenor.pos.api.CompanyDto
import com.selrenor.pos.api.CurrencyDto
import com.selrenor.pos.api.ExchangeRateDto
import com.selrenor.pos.api.MoneyDto
import com.selrenor.pos.api.ProductDto
import com.selrenor.pos.api.ProductGroupDto
import com.selrenor.pos.api.ShiftDto
import com.selrenor.pos.api.StockLevelDto
import com.selrenor.pos.api.UserDto
import com.selrenor.pos.api.VariantDto
import kotlinx.serialization.json.Json
import java.time.Instant

/** Read/write helpers for the app-data cache ([Db]). */
object Caches {

    /**
     * Used only for the open shift's JSON payload. ignoreUnknownKeys lets a payload that carries
     * fields ShiftDto lacks still decode. explicitNulls = false leaves null fields out when
     * encoding and reads missing nullable fields as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    // ---- catalog ---------------------------------------------------------

    /** Replace the whole catalog snapshot in one transaction. */
    fun replaceCatalog(products: List<ProductDto>, groups: List<ProductGroupDto>) {
        // The three deletes and all the inserts share one transaction block, so the old catalog is
        // never cleared in a separate step from the new one being written.
        Db.transaction { conn ->
            conn.createStatement().use {
                it.executeUpdate("DELETE FROM products")
                // Variants are never deleted per product: the whole table is cleared and rebuilt
                // from the nested lists, so variants of products no longer sent disappear.
                it.executeUpdate("DELETE FROM variants")
                it.executeUpdate("DELETE FROM product_groups")
            }
            conn.prepareStatement(
                "INSERT INTO products (id, sku, barcode, name, group_id, unit, price_amount, " +
                    "price_currency, iva_rate, image_path) VALUES (?,?,?,?,?,?,?,?,?,?)"
            ).use { st ->
                for (p in products) {
                    // Money is stored as its amount and currency strings exactly as received, so
                    // no decimal rounding happens in the cache.
                    st.setInt(1, p.id); st.setString(2, p.sku); st.setString(3, p.barcode)
                    st.setString(4, p.name); st.setInt(5, p.groupId); st.setString(6, p.unit)
                    st.setString(7, p.price.amount); st.setString(8, p.price.currency)
                    st.setString(9, p.ivaRate); st.setString(10, p.imagePath)
                    st.addBatch()
                }
                // With an empty product list the batch holds nothing, and the table is simply left
                // empty.
                st.executeBatch()
            }
            conn.prepareStatement(
                "INSERT INTO variants (id, product_id, sku, barcode, size, color, is_default) " +
                    "VALUES (?,?,?,?,?,?,?)"
            ).use { st ->
                for (p in products) for (v in p.variants) {
                    // product_id comes from the enclosing product p, so each variant row is linked
                    // to the product it was nested in.
                    st.setInt(1, v.id); st.setInt(2, p.id); st.setString(3, v.sku)
                    st.setString(4, v.barcode); st.setString(5, v.size); st.setString(6, v.color)
                    st.setInt(7, if (v.isDefault) 1 else 0)
                    st.addBatch()
                }
                st.executeBatch()
            }
            conn.prepareStatement(
                "INSERT INTO product_groups (id, key, name) VALUES (?,?,?)"
            ).use { st ->
                for (g in groups) { st.setInt(1, g.id); st.setString(2, g.key); st.setString(3, g.name); st.addBatch() }
                st.executeBatch()
            }
        }
        // touch runs only after the transaction block returns. If an insert throws, this line is
        // not reached and the catalog's sync time stays as before.
        touch("catalog")
    }

    fun products(): List<ProductDto> {
        // Variants are loaded first and grouped by product id. groupBy keeps encounter order, so
        // ORDER BY id also orders each product's list: rows (5, p2), (7, p1), (9, p2) give p2 →
        // [5, 9] and p1 → [7].
        val variantsByProduct = Db.query(
            "SELECT id, product_id, sku, barcode, size, color, is_default FROM variants ORDER BY id"
        ) { rs ->
            rs.getInt("product_id") to VariantDto(
                id = rs.getInt("id"), sku = rs.getString("sku"), barcode = rs.getString("barcode"),
                size = rs.getString("size"), color = rs.getString("color"),
                isDefault = rs.getInt("is_default") == 1,
            )
        }.groupBy({ it.first }, { it.second })

        // Products come back sorted by name. A product with no variant rows gets an empty list
        // through orEmpty instead of null.
        return Db.query("SELECT * FROM products ORDER BY name") { rs ->
            ProductDto(
                id = rs.getInt("id"), sku = rs.getString("sku"), barcode = rs.getString("barcode"),
                name = rs.getString("name"), groupId = rs.getInt("group_id"), unit = rs.getString("unit"),
                price = MoneyDto(rs.getString("price_amount"), rs.getString("price_currency")),
                ivaRate = rs.getString("iva_rate"), imagePath = rs.getString("image_path"),
                variants = variantsByProduct[rs.getInt("id")].orEmpty(),
            )
        }
    }

    fun groups(): List<ProductGroupDto> = Db.query(
        "SELECT id, key, name FROM product_groups ORDER BY id"
    ) { rs -> ProductGroupDto(rs.getInt("id"), rs.getString("key"), rs.getString("name")) }

    // ---- stock -----------------------------------------------------------

    fun replaceStock(levels: List<StockLevelDto>) {
        // Same wipe-and-reload pattern as the catalog. Quantities stay strings, as in the DTO.
        Db.transaction { conn ->
            conn.createStatement().use { it.executeUpdate("DELETE FROM stock") }
            conn.prepareStatement("INSERT INTO stock (variant_id, quantity) VALUES (?,?)").use { st ->
                for (l in levels) { st.setInt(1, l.variantId); st.setString(2, l.quantity); st.addBatch() }
                st.executeBatch()
            }
        }
        touch("stock")
    }

    /** variant id -> on-hand quantity. */
    fun stock(): Map<Int, String> = Db.query("SELECT variant_id, quantity FROM stock") { rs ->
        rs.getInt(1) to rs.getString(2)
    }.toMap()

    // ---- branches --------------------------------------------------------

    fun replaceBranches(branches: List<BranchDto>) {
        // Branches are fully replaced, so a branch missing from the list is dropped from the
        // cache.
        Db.transaction { conn ->
            conn.createStatement().use { it.executeUpdate("DELETE FROM branches") }
            conn.prepareStatement(
                "INSERT INTO branches (id, name, address, establishment_code) VALUES (?,?,?,?)"
            ).use { st ->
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

    fun branches(): List<BranchDto> = Db.query("SELECT * FROM branches ORDER BY id") { rs ->
        BranchDto(
            id = rs.getInt("id"), name = rs.getString("name"),
            address = rs.getString("address"), establishmentCode = rs.getString("establishment_code"),
        )
    }

    // ---- company ---------------------------------------------------------

    fun replaceCompany(company: CompanyDto) {
        // Company is an upsert on the fixed id 1 rather than a delete and insert, so the table
        // holds at most one row, and each call overwrites all four fields.
        Db.transaction { conn ->
            conn.prepareStatement(
                "INSERT INTO company (id, legal_name, ruc, timbrado, valid_until) VALUES (1,?,?,?,?)\n" +
                    "                   ON CONFLICT(id) DO UPDATE SET\n" +
                    "                     legal_name = excluded.legal_name, ruc = excluded.ruc,\n" +
                    "                     timbrado = excluded.timbrado, valid_until = excluded.valid_until"
            ).use { st ->
                st.setString(1, company.legalName); st.setString(2, company.ruc)
                st.setString(3, company.timbrado); st.setString(4, company.validUntil)
                st.executeUpdate()
            }
        }
        touch("company")
    }

    /**
     * Returns null until replaceCompany has been called at least once, because until then no row
     * with id 1 exists.
     */
    fun company(): CompanyDto? = Db.query("SELECT * FROM company WHERE id = 1") { rs ->
        CompanyDto(rs.getString("legal_name"), rs.getString("ruc"), rs.getString("timbrado"),
            rs.getString("valid_until"))
    }.firstOrNull()

    // ---- currencies & rates ----------------------------------------------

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
                    st.setString(4, c.flag); st.setInt(5, c.displayDecimals)
                    st.setInt(6, if (c.isBase) 1 else 0)
                    st.addBatch()
                }
                st.executeBatch()
            }
            // sortedBy compares effectiveAt as text, so "latest" here means last in string order.
            // associateBy then keeps the last entry per currency: for USD with effectiveAt "a" and
            // "b", only the "b" row is inserted.
            conn.prepareStatement("INSERT INTO rates (currency, rate, effective_at) VALUES (?,?,?)").use { st ->
                // One row per currency: of several rates for it, the latest effective one is kept.
                for (r in rates.sortedBy { it.effectiveAt }.associateBy { it.currency }.values) {
                    st.setString(1, r.currency); st.setString(2, r.rate); st.setString(3, r.effectiveAt); st.addBatch()
                }
                st.executeBatch()
            }
        }
        touch("currencies")
    }

    /**
     * is_base DESC lists the base currency (stored as 1) before all others, which are then sorted
     * by code. The first constructor argument is not read from the row and is always 0.
     */
    fun currencies(): List<CurrencyDto> = Db.query("SELECT * FROM currencies ORDER BY is_base DESC, code") { rs ->
        CurrencyDto(0, rs.getString("code"), rs.getString("symbol"), rs.getString("name"),
            rs.getString("flag"), rs.getInt("display_decimals"), rs.getInt("is_base") == 1)
    }

    /**
     * Only currency and rate are read; replaceCurrencies keeps one row per currency, its latest
     * effective rate.
     */
    fun rates(): Map<String, String> = Db.query("SELECT currency, rate FROM rates") { rs ->
        rs.getString(1) to rs.getString(2)
    }.toMap()

    // ---- users -----------------------------------------------------------

    fun replaceUsers(users: List<UserDto>) {
        // Users are fully replaced. Only id and full name are stored.
        Db.transaction { conn ->
            conn.createStatement().use { it.executeUpdate("DELETE FROM users") }
            conn.prepareStatement("INSERT INTO users (id, full_name) VALUES (?,?)").use { st ->
                for (u in users) { st.setInt(1, u.id); st.setString(2, u.fullName); st.addBatch() }
                st.executeBatch()
            }
        }
        touch("users")
    }

    fun users(): List<UserDto> = Db.query("SELECT id, full_name FROM users ORDER BY id") { rs ->
        UserDto(rs.getInt(1), rs.getString(2))
    }

    // ---- chart of accounts -----------------------------------------------

    fun replaceAccounts(accounts: List<AccountDto>) {
        // Accounts are fully replaced. Balance is not written, which is why accounts() has to fill
        // one in.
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
     * Rows are ordered by the number column as SQL sorts it, not by id.
     */
    fun accounts(): List<AccountDto> = Db.query("SELECT * FROM accounts ORDER BY number") { rs ->
        // Balance isn't cached; a zero balance in the account's currency is used.
        AccountDto(rs.getInt("id"), rs.getString("number"), rs.getString("name"),
            rs.getString("kind"), rs.getString("currency"),
            MoneyDto("0.00", rs.getString("currency")))
    }

    // ---- open shift ------------------------------------------------------

    /** Store the open shift, or `null` to clear a closed one. */
    fun replaceShift(shift: ShiftDto?) {
        // The delete always runs, so afterwards the table holds either nothing (null argument) or
        // exactly one row with id 1.
        Db.transaction { conn ->
            conn.createStatement().use { it.executeUpdate("DELETE FROM shift") }
            if (shift != null) {
                // The whole shift is stored as one JSON string. shift() decodes it with the same
                // json instance, so both sides use the same settings.
                conn.prepareStatement("INSERT INTO shift (id, payload) VALUES (1, ?)").use { st ->
                    st.setString(1, json.encodeToString(ShiftDto.serializer(), shift))
                    st.executeUpdate()
                }
            }
        }
        touch("shift")
    }

    /**
     * Reads only the id 1 row that replaceShift writes. After replaceShift(null), the table is
     * empty.
     */
    fun shift(): ShiftDto? = Db.queryOne("SELECT payload FROM shift WHERE id = 1") { rs ->
        json.decodeFromString(ShiftDto.serializer(), rs.getString(1))
    }

    // ---- sync meta -------------------------------------------------------

    private fun touch(key: String) {
        // One row per key, upserted. The time is written with Instant.toString (ISO-8601), which
        // lastSync reads back with Instant.parse. The keys used are catalog, stock, branches,
        // company, currencies, users, accounts and shift.
        Db.exec(
            "INSERT INTO sync_meta (key, last_sync_at) VALUES (?, ?) " +
                "ON CONFLICT(key) DO UPDATE SET last_sync_at = excluded.last_sync_at",
            key, Instant.now().toString(),
        )
    }

    /**
     * The key must match one of the strings passed to touch. A key that touch has never written
     * gets no row.
     */
    fun lastSync(key: String): Instant? = Db.queryOne(
        "SELECT last_sync_at FROM sync_meta WHERE key = ?", key
    ) { rs -> Instant.parse(rs.getString(1)) }
}
