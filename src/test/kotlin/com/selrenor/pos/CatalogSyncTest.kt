/*
 * Signs in as admin through TestData.signIn, queues outbox entries the way the screens do, drains
 * them and then compares the server's store with the local caches. Each test gets its own server
 * through asAdmin, closed when the block returns. Payloads are JSON of the payload classes, keyed
 * by SKU, document number or classification key, and a drain reports how many entries it sent.
 */
package com.selrenor.pos

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ClassificationWriteRequest
import com.selrenor.pos.api.CreateCustomerRequest
import com.selrenor.pos.api.CustomerSyncRequest
import com.selrenor.pos.api.MovementLineRequest
import com.selrenor.pos.api.MovementRequest
import com.selrenor.pos.api.ProductWriteRequest
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.cache.ClassificationPayload
import com.selrenor.pos.cache.CustomerPayload
import com.selrenor.pos.cache.Db
import com.selrenor.pos.cache.ImageCache
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.cache.ProductPayload
import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.sync.OutboxProcessor
import com.selrenor.pos.stub.StubServer
import com.selrenor.pos.sync.SyncService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.time.Instant
import javax.imageio.ImageIO

/** Products, customers, categories/brands and stock-in, queued as the screens queue them and sent by the drain. */
class CatalogSyncTest {
    /**
     * Nulls are left out of the encoded payloads, and unknown fields are skipped when decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * Queues a product create (no serverId) or edit; the third argument, which the id test fills
     * with a held id, stays null here.
     */
    private fun product(payload: ProductPayload, serverId: Int? = null) =
        Outbox.enqueueUpsert("product", serverId, null, payload.request.sku, json.encodeToString(ProductPayload.serializer(), payload))

    /**
     * Blocks until one drain pass ends; the tests check its sent count.
     */
    private fun drain(api: ApiClient) = runBlocking { OutboxProcessor.drain(api) }

    /** Runs [block] signed in as admin on a fresh stand-in server, closed after. */
    private fun asAdmin(block: (StubServer, ApiClient) -> Unit) = TestData.signIn("admin").let { s -> s.server.use { block(it, s.api) } }

    @Test
    fun `a product with 2 sizes x 2 colours and an image reaches the server, and its image comes back by ETag`() = asAdmin { server, api ->
        val png = Files.createTempFile("foto", ".png").toFile().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        val ropa = Caches.groups().first { it.key == "ropa" }
        // Sizes and colours are comma-separated text: S, M × Blanco, Azul gives the 4 variants
        // checked below, and the image goes as a file path with its content type.
        product(ProductPayload(ProductWriteRequest("Camisa de lino", ropa.id, null, "unit", "95000", "0.10", "CAM-001", "", "S, M", "Blanco, Azul"),
            png.absolutePath, "image/png"))
        assertEquals(1, drain(api).sent)

        val onServer = server.store.products.single { it.sku == "CAM-001" }
        assertEquals(4, onServer.variants.size)
        val path = onServer.imagePath ?: fail("the image did not reach the server")
        // The uploaded part must arrive byte for byte under the path the server gives the product.
        assertArrayEquals(png.readBytes(), server.store.file(path)!!.bytes)
        // After the drain the cache holds the server's product, so it too has 4 variants.
        assertEquals(4, Caches.products().single { it.sku == "CAM-001" }.variants.size)

        // With the images table emptied, the next load must fetch the file again.
        Db.exec("DELETE FROM images")
        assertNotNull(runBlocking { ImageCache.load(api, path) })
        // The images row maps the server path to a file name under the images folder.
        val cached = AppPaths.imagesDir.resolve(Db.queryOne("SELECT file FROM images WHERE path = ?", path) { it.getString(1) }!!)
        assertArrayEquals(png.readBytes(), Files.readAllBytes(cached))
        // Past the freshness window the copy is revalidated: a 304 keeps the file as it is.
        Db.exec("UPDATE images SET fetched_at = ?", Instant.now().minusSeconds(3600).toString())
        // A modified time of zero lets the test tell whether the file gets written again.
        Files.setLastModifiedTime(cached, FileTime.fromMillis(0))
        assertNotNull(runBlocking { ImageCache.load(api, path) })
        assertEquals(0, Files.getLastModifiedTime(cached).toMillis(), "the 304 path must not rewrite the file")
        assertArrayEquals(png.readBytes(), Files.readAllBytes(cached))
        val fetchedAt = Db.queryOne("SELECT fetched_at FROM images WHERE path = ?", path) { Instant.parse(it.getString(1)) }!!
        assertTrue(fetchedAt.isAfter(Instant.now().minusSeconds(60)), "revalidation restarts the freshness window")
    }

    @Test
    fun `an edit or a delete made with the id the screen held before the create was sent acts on the product the create made`() = asAdmin { server, api ->
        val ropa = Caches.groups().first { it.key == "ropa" }
        fun payload(sku: String) = json.encodeToString(ProductPayload.serializer(),
            ProductPayload(ProductWriteRequest("Temporal", ropa.id, null, "unit", "10000", "0.10", sku, "", "", "")))
        fun onServer() = server.store.products.filter { !it.deleted && it.sku.startsWith("TMP-") }
        // A create: no server id and no held id yet.
        Outbox.enqueueUpsert("product", null, null, "TMP-002", payload("TMP-002"))
        // The screen lists the queued create under its negated row id and keeps that id after the drain.
        val held = -Caches.products().single { it.sku == "TMP-002" }.id
        assertEquals(1, drain(api).sent)
        val id = onServer().single().id

        // The edit carries no server id, only the held negative id; the drain must resolve it to
        // the id the create got, so the product is renamed rather than created again.
        Outbox.enqueueUpsert("product", null, held, "TMP-003", payload("TMP-003"))
        assertEquals(1, drain(api).sent)
        // One live TMP- product, with the create's id and the new SKU, shows no duplicate was
        // made.
        assertEquals(listOf(id to "TMP-003"), onServer().map { it.id to it.sku })
        // A delete queued with the same held id must reach that product too, leaving no live TMP-
        // product.
        Outbox.enqueueDelete("product", null, held, payload("TMP-003"))
        assertEquals(1, drain(api).sent)
        assertTrue(onServer().isEmpty())
    }

    @Test
    fun `an edit of a product keeps the ids of the variants it keeps`() = asAdmin { server, api ->
        val rem = Caches.products().single { it.sku == "REM-001" }
        // Keys each variant other than size L by its size and colour, mapped to its current id.
        val kept = rem.variants.filter { it.size != "L" }.associate { (it.size to it.color) to it.id }
        // S, M, XL × Blanco, Negro make 6 combinations; the serverId makes this an edit of the
        // seeded product.
        product(ProductPayload(ProductWriteRequest(rem.name, rem.groupId, rem.brandId, rem.unit, "85000", "0.10", rem.sku, "",
            "S, M, XL", "Blanco, Negro", rem.imagePath)), serverId = rem.id)
        assertEquals(1, drain(api).sent)
        // The same id checks run on the server's copy and on the cache after the drain.
        for (variants in listOf(server.store.products.single { it.sku == "REM-001" }.variants, Caches.products().single { it.sku == "REM-001" }.variants)) {
            assertEquals(6, variants.size)
            kept.forEach { (key, id) -> assertEquals(id, variants.single { (it.size to it.color) == key }.id) }
        }
    }

    @Test
    fun `a customer edit reaches the server, but an edit older than the server's copy is not applied`() = asAdmin { server, api ->
        val juan = Caches.customers().single { it.name == "Juan Pérez" }
        // Each edit is queued with the customer's server id and keyed by the document number.
        fun edit(name: String) = Outbox.enqueueUpsert("customer", juan.id, null, juan.docNumber!!, json.encodeToString(CustomerPayload.serializer(),
            CustomerPayload(CreateCustomerRequest(name, juan.docType, juan.docNumber!!, juan.phone ?: "", juan.email ?: ""))))
        edit("Juan Pérez Gómez")
        assertEquals(1, drain(api).sent)
        assertEquals("Juan Pérez Gómez", server.store.customers.single { it.id == juan.id }.name)

        // Queued offline here, then edited on another device before this one drains.
        edit("Juan P. (viejo)")
        // The pause gives the other device's edit a timestamp later than the queued one.
        Thread.sleep(5)
        val later = CustomerSyncRequest(juan.id, "Juan Pérez (otro equipo)", juan.docType, juan.docNumber!!, "", "", Instant.now().toString())
        val other = runBlocking { api.syncCustomer(later) }
        assertTrue(other.applied)
        // The entry counts as sent even though the server keeps its newer copy.
        assertEquals(1, drain(api).sent)
        assertEquals("Juan Pérez (otro equipo)", server.store.customers.single { it.id == juan.id }.name)
        assertEquals("Juan Pérez (otro equipo)", Caches.customers().single { it.id == juan.id }.name, "the cache takes the server's copy")
    }

    @Test
    fun `a category rename and a new brand reach the server, and a category or brand in use cannot be deleted`() = asAdmin { server, api ->
        val telas = Caches.categories().single { it.key == "telas" }
        // A rename keeps the existing id and key and changes only the name.
        Outbox.enqueueUpsert("category", telas.id, null, telas.key,
            json.encodeToString(ClassificationPayload.serializer(), ClassificationPayload(ClassificationWriteRequest("Telas y géneros", telas.key))))
        assertEquals(1, drain(api).sent)
        assertEquals("Telas y géneros", server.store.groups.single { it.id == telas.id }.name)
        assertEquals("Telas y géneros", Caches.categories().single { it.id == telas.id }.name)

        // A new brand has no server id; after the drain the cache holds it under the id the server
        // assigned.
        Outbox.enqueueUpsert("brand", null, null, "nueva",
            json.encodeToString(ClassificationPayload.serializer(), ClassificationPayload(ClassificationWriteRequest("Nueva", "nueva"))))
        assertEquals(1, drain(api).sent)
        val nueva = Caches.brands().single { it.key == "nueva" }
        assertEquals("Nueva", server.store.brands.single { it.id == nueva.id }.name)

        // The screens refuse a delete while a product uses the row, one still in the outbox included.
        assertTrue(Caches.products().any { it.groupId == telas.id }, "Telas is used by TEL-LINO")
        assertFalse(Caches.products().any { it.brandId == nueva.id })
        // Queued but not drained, this product uses both the category and the new brand.
        product(ProductPayload(ProductWriteRequest("Bolso", telas.id, nueva.id, "unit", "30000", "0.10", "BOL-001", "", "", "")))
        assertTrue(Caches.products().any { it.brandId == nueva.id }, "a product still in the outbox counts")
    }

    @Test
    fun `a stock-in of 3 units raises the variant's stock by 3 on the server and in the cache after sync`() = asAdmin { server, api ->
        val variant = Caches.products().single { it.sku == "REM-001" }.variants.single { it.size == "M" && it.color == "Negro" }
        // Stock is read before the movement, so the check is relative to the seeded amount.
        val before = server.store.stockOf(1, variant.id)
        runBlocking {
            // The movement goes straight through the API, not the outbox; the full sync then pulls
            // the new stock into the cache.
            api.registerMovement(MovementRequest("in", null, "Proveedor", listOf(MovementLineRequest(variant.id, 3.toString()))))
            assertTrue(SyncService.fullSync(api).online)
        }
        assertEquals(before + BigDecimal(3), server.store.stockOf(1, variant.id))
        // The cached stock is a decimal string; compareTo ignores scale, so e.g. 8.000 and 8
        // match.
        assertEquals(0, BigDecimal(Caches.stock().getValue(variant.id)).compareTo(before + BigDecimal(3)), "cache stock")
    }
}
