/*
 * STAND-IN BACKEND — NOT THE REAL ONE. The real SelreNor backend is not part of this project; this
 * in-memory replacement serves only what the POS client calls, for development and tests. It is a
 * test source and never ships in the application jar.
 */
package com.selrenor.pos.stub

import com.selrenor.pos.api.AccountDto
import com.selrenor.pos.api.BranchDto
import com.selrenor.pos.api.BrandDto
import com.selrenor.pos.api.BrandSyncResponse
import com.selrenor.pos.api.CatalogResponse
import com.selrenor.pos.api.CategorySyncResponse
import com.selrenor.pos.api.ClassificationSyncRequest
import com.selrenor.pos.api.CloseShiftRequest
import com.selrenor.pos.api.ClosureDto
import com.selrenor.pos.api.ClosureLineDto
import com.selrenor.pos.api.CompanyDto
import com.selrenor.pos.api.CreateCustomerRequest
import com.selrenor.pos.api.CreditReleaseRequest
import com.selrenor.pos.api.CreditReleaseResponse
import com.selrenor.pos.api.CreditRequestCreate
import com.selrenor.pos.api.CreditRequestDto
import com.selrenor.pos.api.CreditRequestStatusDto
import com.selrenor.pos.api.CurrenciesResponse
import com.selrenor.pos.api.CurrencyDto
import com.selrenor.pos.api.CustomerDto
import com.selrenor.pos.api.CustomerSyncRequest
import com.selrenor.pos.api.CustomerSyncResponse
import com.selrenor.pos.api.ExchangeRateDto
import com.selrenor.pos.api.InvoiceCompanyDto
import com.selrenor.pos.api.InvoiceLineDto
import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.LoginRequest
import com.selrenor.pos.api.LoginResponse
import com.selrenor.pos.api.MoneyDto
import com.selrenor.pos.api.MovementDto
import com.selrenor.pos.api.MovementLineDto
import com.selrenor.pos.api.MovementRequest
import com.selrenor.pos.api.OpenShiftRequest
import com.selrenor.pos.api.PaymentMethodRowDto
import com.selrenor.pos.api.ProductDto
import com.selrenor.pos.api.ProductGroupDto
import com.selrenor.pos.api.ProductRowDto
import com.selrenor.pos.api.ProductSyncRequest
import com.selrenor.pos.api.ProductSyncResponse
import com.selrenor.pos.api.ProductWriteRequest
import com.selrenor.pos.api.SaleDto
import com.selrenor.pos.api.SaleLineDto
import com.selrenor.pos.api.SalePaymentDto
import com.selrenor.pos.api.SaleRequest
import com.selrenor.pos.api.SaleResponse
import com.selrenor.pos.api.SessionDto
import com.selrenor.pos.api.ShiftDto
import com.selrenor.pos.api.ShiftFundDto
import com.selrenor.pos.api.StockLevelDto
import com.selrenor.pos.api.UserDto
import com.selrenor.pos.api.VariantDto
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.Units
import com.selrenor.pos.update.UpdateManifest
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** A refused request: HTTP [status], machine [code] and a Spanish [message] shown to the user as is. */
class StubError(val status: Int, val code: String, override val message: String) : RuntimeException(message)

/**
 * The stand-in backend's data, kept in memory, with the rules the client expects of the server
 * (see /work/shared/plan/server.md §4). Every public operation is synchronized on the store.
 *
 * Tests reach it in-process, e.g. [approveCreditRequest], [declineCreditRequest], [updateVersion].
 */
class StubStore(
    /** Version offered by `GET updates/latest`; null → 404 "no update". */
    @Volatile var updateVersion: String? = System.getProperty("selrenor.stub.updateVersion")?.takeIf { it.isNotBlank() },
) {
    // ---- records --------------------------------------------------------------------------------

    class User(
        val id: Int, val username: String, val password: String, val pin: String, val fullName: String,
        val roleKey: String, val roleLabel: String, val permissions: List<String>,
    )

    class Session(val token: String, val user: User, val branch: BranchDto, val expiresAt: Instant)

    /** A brand or a product group (category), keyed by [key]. */
    class Classification(val id: Int, var key: String, var name: String, var modifiedAt: Instant, var deleted: Boolean = false)

    class Product(
        val id: Int, var sku: String, var barcode: String?, var name: String, var groupId: Int, var brandId: Int?,
        var unit: String, var price: BigDecimal, var ivaRate: String, var imagePath: String?,
        var sizes: List<String>, var colors: List<String>, var variants: List<VariantDto>,
        var modifiedAt: Instant, var deleted: Boolean = false,
    )

    class Customer(
        val id: Int, var name: String, var docType: String, var docNumber: String?, var phone: String?,
        var email: String?, var creditEnabled: Boolean, var modifiedAt: Instant, var deleted: Boolean = false,
    )

    class Shift(
        val id: Int, val branchId: Int, val cashierUserId: Int, val openedBy: Int, val openedAt: Instant,
        val funds: List<ShiftFundDto>, var closedAt: Instant? = null,
    )

    class Sale(val response: SaleResponse, val condition: String, val createdAt: Instant, val clientUuid: String?)

    class Closure(val branchId: Int, val closedAt: Instant, var dto: ClosureDto)

    class CreditRequest(val id: Int, val customerId: Int, val amount: BigDecimal, var status: String, val createdAt: Instant)

    class StoredFile(val bytes: ByteArray, val contentType: String, val etag: String)

    // ---- data -----------------------------------------------------------------------------------

    private val random = SecureRandom()
    private val startedAt = now()
    private var seq = 0
    private fun nextId(): Int = ++seq

    internal val company = CompanyDto("Tienda Modelo S.A.", "80012345-6", "12345678", "2027-12-31")
    val branches = mutableListOf(BranchDto(1, "Casa Central", "Av. Mariscal López 1234, Asunción", "001"))
    val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, Session>()
    val groups = mutableListOf<Classification>()
    val brands = mutableListOf<Classification>()
    val products = mutableListOf<Product>()
    /** Variants dropped from a product by an edit, kept so a queued sale naming one still registers. */
    private val retiredVariants = mutableMapOf<Int, Pair<Product, VariantDto>>()
    private var nextVariantId = 100
    /** (branchId, variantId) → quantity; may go negative. */
    private val stock = mutableMapOf<Pair<Int, Int>, BigDecimal>()
    val currencies = listOf(
        CurrencyDto(1, "PYG", "Gs.", "Guaraní", "\uD83C\uDDF5\uD83C\uDDFE", 0, true),
        CurrencyDto(2, "USD", "US$", "Dólar estadounidense", "\uD83C\uDDFA\uD83C\uDDF8", 2, false),
        CurrencyDto(3, "BRL", "R$", "Real brasileño", "\uD83C\uDDE7\uD83C\uDDF7", 2, false),
    )
    /** Value of one unit of each currency in PYG. Change it with [setRate]. */
    private val rates = mutableMapOf("PYG" to BigDecimal("1"), "USD" to BigDecimal("7300"), "BRL" to BigDecimal("1350"))
    private val rateEffectiveAt = mutableMapOf<String, Instant>()
    val customers = mutableListOf<Customer>()
    private val accounts = mutableListOf<AccountDto>()
    val shifts = mutableListOf<Shift>()
    val sales = mutableListOf<Sale>()
    private val usedInvoiceNumbers = mutableSetOf<String>()
    val closures = mutableListOf<Closure>()
    val movements = mutableListOf<MovementDto>()
    val creditRequests = mutableListOf<CreditRequest>()
    private val files = mutableMapOf<String, StoredFile>()

    init {
        seed()
    }

    /** The small seed: one company and branch, an admin and a cashier, a few products, PYG/USD/BRL, two customers. */
    private fun seed() {
        val t = startedAt
        users += User(nextId(), "admin", "admin123", "1234", "Ana Benítez", "admin", "Administrador",
            listOf(PERM_CAJA, PERM_INVENTORY, PERM_CLOSURES_REPORT, PERM_SALES_REPORT))
        users += User(nextId(), "cajero", "cajero123", "4321", "Carlos Gómez", "cashier", "Cajero", listOf(PERM_CAJA))

        val ropa = Classification(nextId(), "ropa", "Ropa", t).also { groups += it }
        val telas = Classification(nextId(), "telas", "Telas", t).also { groups += it }
        val accesorios = Classification(nextId(), "accesorios", "Accesorios", t).also { groups += it }
        val selrenor = Classification(nextId(), "selrenor", "SelreNor", t).also { brands += it }
        val generica = Classification(nextId(), "generica", "Genérica", t).also { brands += it }

        fun product(sku: String, barcode: String?, name: String, group: Int, brand: Int?, unit: String, price: String,
                    iva: String, sizes: List<String>, colors: List<String>, each: String) {
            val p = Product(nextId(), sku, barcode, name, group, brand, unit, BigDecimal(price), iva, null,
                sizes, colors, emptyList(), t)
            p.variants = buildVariants(p)
            products += p
            p.variants.forEach { stock[1 to it.id] = BigDecimal(each) }
        }
        product("REM-001", null, "Remera básica", ropa.id, selrenor.id, "unit", "85000", IVA_10,
            listOf("S", "M", "L"), listOf("Blanco", "Negro"), "10")
        product("TEL-LINO", "7840000000024", "Tela de lino", telas.id, null, "meter", "45000", IVA_10,
            emptyList(), emptyList(), "120.5")
        product("GOR-001", "7840000000017", "Gorra", accesorios.id, generica.id, "unit", "60000", IVA_10,
            emptyList(), emptyList(), "15")
        product("LIB-001", null, "Libro de patrones", accesorios.id, null, "unit", "120000", IVA_5,
            emptyList(), emptyList(), "5")

        currencies.forEach { rateEffectiveAt[it.code] = t }
        customers += Customer(nextId(), "Juan Pérez", "ci", "1234567", "0981 123456", "juan.perez@example.com", false, t)
        customers += Customer(nextId(), "Comercial Sur S.R.L.", "ruc", "80098765-4", "021 654321",
            "compras@comercialsur.example.com", true, t)
        accounts += AccountDto(nextId(), "CAJA-001", "Caja fuerte central", "cash", "PYG", MoneyDto(money(BigDecimal.ZERO), "PYG"))
    }

    // ---- auth -----------------------------------------------------------------------------------

    @Synchronized
    fun login(req: LoginRequest): LoginResponse {
        val user = users.firstOrNull { it.username == req.username.trim() && it.password == req.password }
            ?: throw StubError(401, "invalid_credentials", "Usuario o contraseña incorrectos")
        val branch = branches.firstOrNull { it.id == req.branchId }
            ?: throw StubError(422, "invalid_branch", "La sucursal no existe")
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val session = Session(token, user, branch, now().plus(Duration.ofHours(12)))
        sessions[token] = session
        return LoginResponse(token, "/pos", ts(session.expiresAt), sessionDto(session))
    }

    /** The session of a bearer [token]; 401 when missing, unknown or expired. */
    @Synchronized
    fun session(token: String?): Session {
        val s = token?.let { sessions[it] } ?: throw StubError(401, "unauthorized", "Sesión no válida; inicie sesión nuevamente")
        if (s.expiresAt.isBefore(now())) {
            sessions.remove(s.token)
            throw StubError(401, "session_expired", "La sesión expiró; inicie sesión nuevamente")
        }
        return s
    }

    @Synchronized
    fun logout(s: Session) {
        sessions.remove(s.token)
    }

    fun sessionDto(s: Session): SessionDto = SessionDto(
        userId = s.user.id,
        username = s.user.username,
        fullName = s.user.fullName,
        initials = s.user.fullName.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
        roleKeys = listOf(s.user.roleKey),
        roleLabel = s.user.roleLabel,
        permissions = s.user.permissions,
        branchId = s.branch.id,
        branchName = s.branch.name,
    )

    /** Checks the logged-in user's own PIN; a wrong one is a 403. */
    fun verifyPin(s: Session, pin: String) {
        if (pin != s.user.pin) throw StubError(403, "invalid_pin", "PIN incorrecto")
    }

    // ---- sync reads -----------------------------------------------------------------------------

    @Synchronized
    fun catalog(): CatalogResponse = CatalogResponse(
        products = products.filter { !it.deleted }.map { it.toDto() },
        groups = groups.filter { !it.deleted }.map { ProductGroupDto(it.id, it.key, it.name) },
        brands = brands.filter { !it.deleted }.map { BrandDto(it.id, it.key, it.name) },
    )

    /** One row per live variant, for [branchId]. */
    @Synchronized
    fun stock(branchId: Int): List<StockLevelDto> = products.filter { !it.deleted }.flatMap { p ->
        p.variants.map { v -> StockLevelDto(v.id, qty(stock[branchId to v.id] ?: BigDecimal.ZERO)) }
    }

    @Synchronized
    fun stockOf(branchId: Int, variantId: Int): BigDecimal = stock[branchId to variantId] ?: BigDecimal.ZERO

    @Synchronized
    fun currencies(): CurrenciesResponse = CurrenciesResponse(
        currencies,
        currencies.map { ExchangeRateDto(it.code, rate(rates.getValue(it.code)), ts(rateEffectiveAt.getValue(it.code))) },
    )

    /** Sets the PYG value of one unit of [code] from now on. */
    @Synchronized
    fun setRate(code: String, value: BigDecimal) {
        require(code in rates) { "unknown currency $code" }
        rates[code] = value
        rateEffectiveAt[code] = now()
    }

    @Synchronized
    fun users(): List<UserDto> = users.map { UserDto(it.id, it.fullName, it.roleKey) }

    @Synchronized
    fun accounts(): List<AccountDto> = accounts.toList()

    @Synchronized
    fun customers(): List<CustomerDto> = customers.filter { !it.deleted }.map { it.toDto() }

    /** The open shift of [branchId], or null. */
    @Synchronized
    fun openShift(branchId: Int): ShiftDto? = shifts.firstOrNull { it.branchId == branchId && it.closedAt == null }?.toDto()

    // ---- shift ----------------------------------------------------------------------------------

    @Synchronized
    internal fun openShift(s: Session, req: OpenShiftRequest): ShiftDto {
        if (shifts.any { it.branchId == s.branch.id && it.closedAt == null }) {
            throw StubError(409, "shift_already_open", "Ya hay un turno abierto en esta sucursal")
        }
        if (users.none { it.id == req.cashierUserId }) throw StubError(422, "invalid_cashier", "El cajero no existe")
        val funds = req.funds.map { f ->
            currencyOrFail(f.currency)
            val amount = decimal(f.amount, "Monto de fondo inválido")
            if (amount.signum() < 0) throw StubError(422, "invalid_amount", "El fondo inicial no puede ser negativo")
            ShiftFundDto(f.currency, money(amount))
        }
        val shift = Shift(nextId(), s.branch.id, req.cashierUserId, s.user.id, now(), funds)
        shifts += shift
        return shift.toDto()
    }

    /**
     * Closes the branch's open shift. Expected cash per currency = opening fund + cash payments −
     * change (change only from PYG); card expected = card payments, counted = credit + debit; PYG
     * equivalents at the current rates.
     */
    @Synchronized
    fun closeShift(s: Session, req: CloseShiftRequest): ClosureDto {
        val shift = shifts.firstOrNull { it.branchId == s.branch.id && it.closedAt == null }
            ?: throw StubError(409, "no_open_shift", "No hay un turno abierto en esta sucursal")
        val account = req.destinationAccountId?.let { id ->
            accounts.firstOrNull { it.id == id } ?: throw StubError(422, "invalid_account", "La cuenta de destino no existe")
        }
        val counted = req.countedCash.associate { f ->
            currencyOrFail(f.currency)
            f.currency to decimal(f.amount, "Monto contado inválido")
        }
        val cardCounted = decimal(req.cardCreditPyg, "Monto de tarjeta de crédito inválido") +
            decimal(req.cardDebitPyg, "Monto de tarjeta de débito inválido")

        val shiftSales = sales.filter { it.response.sale.shiftId == shift.id }
        val change = shiftSales.sumOf { BigDecimal(it.response.sale.changeGiven.amount) }
        val cashIn = mutableMapOf<String, BigDecimal>()
        var cardExpected = BigDecimal.ZERO
        shiftSales.flatMap { it.response.sale.payments }.forEach { p ->
            if (p.method == "card") cardExpected += BigDecimal(p.amount)
            else cashIn.merge(p.currency, BigDecimal(p.amount), BigDecimal::add)
        }

        val lines = mutableListOf<ClosureLineDto>()
        var expectedTotal = BigDecimal.ZERO
        var countedTotal = BigDecimal.ZERO
        var countedCashPyg = BigDecimal.ZERO
        for (c in currencies) {
            val rate = rates.getValue(c.code)
            val fund = shift.funds.firstOrNull { it.currency == c.code }?.let { BigDecimal(it.amount) } ?: BigDecimal.ZERO
            val expected = fund + (cashIn[c.code] ?: BigDecimal.ZERO) - (if (c.code == BASE) change else BigDecimal.ZERO)
            val count = counted[c.code] ?: BigDecimal.ZERO
            val expectedPyg = pyg(expected, rate)
            val countedPyg = pyg(count, rate)
            expectedTotal += expectedPyg
            countedTotal += countedPyg
            countedCashPyg += countedPyg
            lines += ClosureLineDto("cash", c.code, money(expected), money(count), money(count - expected),
                money(expectedPyg), money(countedPyg), money(countedPyg - expectedPyg), rate(rate))
        }
        expectedTotal += cardExpected
        countedTotal += cardCounted
        lines += ClosureLineDto("card", null, money(cardExpected), money(cardCounted), money(cardCounted - cardExpected),
            money(cardExpected), money(cardCounted), money(cardCounted - cardExpected), rate(BigDecimal.ONE))

        val at = now()
        shift.closedAt = at
        val dto = ClosureDto(
            id = nextId(),
            shiftId = shift.id,
            cashierName = userName(shift.cashierUserId),
            closedByName = s.user.fullName,
            closedAt = ts(at),
            expectedTotalPyg = money(expectedTotal),
            countedTotalPyg = money(countedTotal),
            differencePyg = money(countedTotal - expectedTotal),
            destinationAccountId = account?.id,
            validatedBy = null,
            lines = lines,
        )
        closures += Closure(s.branch.id, at, dto)
        // The counted cash goes to the destination account.
        if (account != null) {
            val i = accounts.indexOf(account)
            accounts[i] = account.copy(balance = MoneyDto(money(BigDecimal(account.balance.amount) + countedCashPyg), account.currency))
        }
        return dto
    }

    // ---- sales ----------------------------------------------------------------------------------

    /**
     * Registers a sale (rules of server.md §4): idempotent on clientUuid, needs the branch's open
     * shift, lowers stock, keeps the client's invoice number when free and assigns the next one
     * when taken.
     */
    @Synchronized
    fun registerSale(s: Session, req: SaleRequest): SaleResponse {
        req.clientUuid?.takeIf { it.isNotBlank() }?.let { uuid ->
            sales.firstOrNull { it.clientUuid == uuid }?.let { return it.response }
        }
        val shift = shifts.firstOrNull { it.branchId == s.branch.id && it.closedAt == null }
            ?: throw StubError(409, "no_open_shift", "No hay un turno abierto en esta sucursal")
        val condition = when (req.condition.trim().lowercase()) {
            "cash", "contado" -> "cash"
            "credit", "credito", "crédito" -> "credit"
            else -> throw StubError(422, "invalid_condition", "Condición de venta inválida: ${req.condition}")
        }
        if (req.lines.isEmpty()) throw StubError(422, "empty_sale", "La venta no tiene líneas")
        val customer = req.customerId?.let { id ->
            customers.firstOrNull { it.id == id && !it.deleted } ?: throw StubError(422, "invalid_customer", "El cliente no existe")
        }

        val lines = req.lines.map { l ->
            val (p, v) = variant(l.variantId) ?: throw StubError(422, "invalid_variant", "El artículo ${l.variantId} no existe")
            val q = decimal(l.quantity, "Cantidad inválida")
            if (q.signum() <= 0) throw StubError(422, "invalid_quantity", "Las cantidades deben ser mayores a cero")
            val lineTotal = (p.price * q).setScale(2, RoundingMode.DOWN)
            SaleLineDto(v.id, v.sku, p.name, v.size, v.color, p.unit, qty(q), MoneyDto(money(p.price), BASE),
                p.ivaRate, MoneyDto(money(lineTotal), BASE))
        }
        val total = lines.sumOf { BigDecimal(it.lineTotal.amount) }

        val payments: List<SalePaymentDto>
        if (condition == "credit") {
            if (req.payments.isNotEmpty()) throw StubError(422, "invalid_payments", "Una venta a crédito no lleva pagos")
            if (customer == null) throw StubError(422, "customer_required", "Una venta a crédito requiere un cliente")
            if (!customer.creditEnabled) throw StubError(422, "credit_disabled", "El cliente no tiene crédito habilitado")
            payments = emptyList()
        } else {
            if (req.payments.isEmpty()) throw StubError(422, "payment_required", "La venta al contado necesita al menos un pago")
            payments = req.payments.map { p ->
                if (p.method != "cash" && p.method != "card") throw StubError(422, "invalid_method", "Medio de pago inválido: ${p.method}")
                currencyOrFail(p.currency)
                val amount = decimal(p.amount, "Monto de pago inválido")
                if (amount.signum() <= 0) throw StubError(422, "invalid_amount", "Los montos de pago deben ser mayores a cero")
                if (p.method == "card" && p.currency != BASE) {
                    throw StubError(422, "card_currency", "Los pagos con tarjeta se cobran en guaraníes")
                }
                val rate = rates.getValue(p.currency)
                SalePaymentDto(p.method, p.currency, money(amount), rate(rate), money(pyg(amount, rate)))
            }
            val paid = payments.sumOf { BigDecimal(it.amountPyg) }
            if (paid < total) throw StubError(422, "insufficient_payment", "Los pagos no cubren el total de la venta")
            if (payments.filter { it.method == "card" }.sumOf { BigDecimal(it.amountPyg) } > total) {
                throw StubError(422, "card_overpay", "Los pagos con tarjeta no pueden superar el total")
            }
        }
        val change = if (condition == "credit") BigDecimal.ZERO else payments.sumOf { BigDecimal(it.amountPyg) } - total
        // IVA is included in the price: gross/11 at 10 %, gross/21 at 5 %.
        fun grossAt(rate: String) = lines.filter { it.ivaRate == rate }.sumOf { BigDecimal(it.lineTotal.amount) }
        val iva10 = grossAt(IVA_10).divide(BigDecimal(11), 2, RoundingMode.HALF_UP)
        val iva5 = grossAt(IVA_5).divide(BigDecimal(21), 2, RoundingMode.HALF_UP)

        val number = allocateInvoiceNumber(s.branch, req.invoiceNumber)
        lines.forEach { l -> stock.merge(s.branch.id to l.variantId, BigDecimal(l.quantity).negate(), BigDecimal::add) }

        val at = now()
        val customerName = customer?.name ?: CONSUMER_FINAL
        val customerDoc = customer?.docNumber?.takeIf { it.isNotBlank() } ?: NO_DOCUMENT
        val sale = SaleDto(
            id = nextId(), invoiceNumber = number, timbrado = company.timbrado, branchId = s.branch.id,
            shiftId = shift.id, customerId = customer?.id, customerName = customerName, customerDoc = customerDoc,
            cashierUserId = s.user.id, total = MoneyDto(money(total), BASE), iva10 = MoneyDto(money(iva10), BASE),
            iva5 = MoneyDto(money(iva5), BASE), changeGiven = MoneyDto(money(change), BASE), createdAt = ts(at),
            lines = lines, payments = payments,
        )
        val invoice = InvoicePreviewDto(
            invoiceNumber = number,
            timbrado = company.timbrado,
            company = InvoiceCompanyDto(company.legalName, company.ruc, company.validUntil),
            branchName = s.branch.name,
            customerName = customerName,
            customerDoc = customerDoc,
            lines = lines.map { l ->
                InvoiceLineDto(
                    qty = quantityLabel(BigDecimal(l.quantity), l.unit),
                    description = l.productName + listOfNotNull(l.size, l.color).filter { it.isNotBlank() }
                        .joinToString(" · ").let { if (it.isEmpty()) "" else " $it" },
                    unitPrice = gs(BigDecimal(l.unitPrice.amount)),
                    iva = when (l.ivaRate) { IVA_10 -> "10%"; IVA_5 -> "5%"; else -> "Exenta" },
                    subtotal = gs(BigDecimal(l.lineTotal.amount)),
                )
            },
            iva5 = gs(iva5),
            iva10 = gs(iva10),
            ivaTotal = gs(iva5 + iva10),
            total = gs(total),
            payments = payments.map { p ->
                if (p.method == "card") "Tarjeta — ${gs(BigDecimal(p.amountPyg))}"
                else "Efectivo ${p.currency} ${native(BigDecimal(p.amount))} — ${gs(BigDecimal(p.amountPyg))}"
            },
            change = gs(change),
            condition = if (condition == "credit") "Crédito" else "Contado",
        )
        val response = SaleResponse(sale, invoice)
        sales += Sale(response, condition, at, req.clientUuid?.takeIf { it.isNotBlank() })
        return response
    }

    /** The client's number when well formed and free; otherwise the next free one on its point (or 001). */
    private fun allocateInvoiceNumber(branch: BranchDto, wanted: String?): String {
        val w = wanted?.trim()
        if (w != null && INVOICE.matches(w) && w !in usedInvoiceNumbers) {
            usedInvoiceNumbers += w
            return w
        }
        val prefix = w?.let { INVOICE.matchEntire(it)?.groupValues?.get(1) }
            ?: "${branch.establishmentCode.padStart(3, '0')}-001"
        val last = usedInvoiceNumbers.filter { it.startsWith("$prefix-") }
            .maxOfOrNull { it.substringAfterLast('-').toLong() } ?: 0L
        val number = "$prefix-${(last + 1).toString().padStart(7, '0')}"
        usedInvoiceNumbers += number
        return number
    }

    // ---- inventory movements --------------------------------------------------------------------

    @Synchronized
    fun registerMovement(s: Session, req: MovementRequest): MovementDto {
        val sign = when (req.type) {
            "in" -> BigDecimal.ONE
            "out" -> BigDecimal.ONE.negate()
            else -> throw StubError(422, "invalid_type", "Tipo de movimiento inválido: ${req.type}")
        }
        if (req.lines.isEmpty()) throw StubError(422, "empty_movement", "El movimiento no tiene líneas")
        req.counterpartyBranchId?.let { id ->
            if (branches.none { it.id == id }) throw StubError(422, "invalid_branch", "La sucursal de contraparte no existe")
        }
        val lines = req.lines.map { l ->
            val (p, v) = liveVariant(l.variantId) ?: throw StubError(422, "invalid_variant", "El artículo ${l.variantId} no existe")
            val q = decimal(l.quantity, "Cantidad inválida")
            if (q.signum() <= 0) throw StubError(422, "invalid_quantity", "Las cantidades deben ser mayores a cero")
            v.id to MovementLineDto(v.sku, p.name, p.unit, qty(q))
        }
        lines.forEach { (variantId, l) -> stock.merge(s.branch.id to variantId, BigDecimal(l.quantity) * sign, BigDecimal::add) }
        val id = nextId()
        val dto = MovementDto(
            id = id, type = req.type, branchId = s.branch.id, counterpartyBranchId = req.counterpartyBranchId,
            counterpartyLabel = req.counterpartyLabel,
            reference = (if (req.type == "in") "ING-" else "EGR-") + id.toString().padStart(6, '0'),
            performedByName = s.user.fullName, at = ts(now()),
            totalQuantity = qty(lines.sumOf { BigDecimal(it.second.quantity) }), lines = lines.map { it.second },
        )
        movements += dto
        return dto
    }

    // ---- catalog --------------------------------------------------------------------------------

    /** The product fields both write forms carry. */
    private class ProductFields(
        val name: String, val groupId: Int, val brandId: Int?, val unit: String, val price: String, val ivaRate: String,
        val sku: String, val barcode: String, val sizes: String, val colors: String, val imagePath: String?,
    )

    private fun ProductWriteRequest.fields() =
        ProductFields(name, groupId, brandId, unit, price, ivaRate, sku, barcode, sizes, colors, imagePath)

    private fun ProductSyncRequest.fields() =
        ProductFields(name, groupId, brandId, unit, price, ivaRate, sku, barcode, sizes, colors, imagePath)

    @Synchronized
    fun createProduct(req: ProductWriteRequest): ProductDto = saveProduct(null, req.fields(), now()).toDto()

    @Synchronized
    fun updateProduct(id: Int, req: ProductWriteRequest): ProductDto {
        val p = products.firstOrNull { it.id == id && !it.deleted } ?: throw StubError(404, "not_found", "El producto no existe")
        return saveProduct(p, req.fields(), now()).toDto()
    }

    @Synchronized
    fun deleteProduct(id: Int) {
        val p = products.firstOrNull { it.id == id && !it.deleted } ?: throw StubError(404, "not_found", "El producto no existe")
        p.deleted = true
        p.modifiedAt = now()
    }

    /** Create or update by id, else by SKU; the latest modifiedAt wins. */
    @Synchronized
    fun syncProduct(req: ProductSyncRequest): ProductSyncResponse {
        val at = instant(req.modifiedAt)
        val existing = req.id?.let { id -> products.firstOrNull { it.id == id } }
            ?: products.firstOrNull { !it.deleted && it.sku == req.sku.trim() }
        if (existing != null && existing.modifiedAt.isAfter(at)) {
            return ProductSyncResponse(false, existing.takeIf { !it.deleted }?.toDto())
        }
        if (req.deleted) {
            if (existing == null) return ProductSyncResponse(true, null)
            existing.deleted = true
            existing.modifiedAt = at
            return ProductSyncResponse(true, existing.toDto())
        }
        existing?.deleted = false
        return ProductSyncResponse(true, saveProduct(existing, req.fields(), at).toDto())
    }

    private fun saveProduct(existing: Product?, f: ProductFields, at: Instant): Product {
        val name = f.name.trim().ifEmpty { throw StubError(422, "invalid_name", "El nombre es obligatorio") }
        val sku = f.sku.trim().ifEmpty { throw StubError(422, "invalid_sku", "El SKU es obligatorio") }
        if (groups.none { it.id == f.groupId && !it.deleted }) throw StubError(422, "invalid_group", "La categoría no existe")
        if (f.brandId != null && brands.none { it.id == f.brandId && !it.deleted }) {
            throw StubError(422, "invalid_brand", "La marca no existe")
        }
        if (Units.ALL.none { it.code == f.unit }) throw StubError(422, "invalid_unit", "Unidad de medida desconocida: ${f.unit}")
        val price = decimal(f.price, "Precio inválido")
        if (price.signum() < 0) throw StubError(422, "invalid_price", "El precio no puede ser negativo")
        val iva = ivaRate(f.ivaRate)
        if (products.any { it !== existing && !it.deleted && it.sku == sku }) {
            throw StubError(409, "duplicate_sku", "Ya existe un producto con el SKU $sku")
        }
        val p = existing ?: Product(nextId(), sku, null, name, f.groupId, null, f.unit, price, iva, null,
            emptyList(), emptyList(), emptyList(), at).also { products += it }
        p.sku = sku
        p.barcode = f.barcode.trim().ifEmpty { null }
        p.name = name
        p.groupId = f.groupId
        p.brandId = f.brandId
        p.unit = f.unit
        p.price = price
        p.ivaRate = iva
        p.imagePath = f.imagePath ?: p.imagePath
        p.sizes = csv(f.sizes)
        p.colors = csv(f.colors)
        p.modifiedAt = at
        val old = p.variants
        p.variants = buildVariants(p)
        old.filter { o -> p.variants.none { it.id == o.id } }.forEach { retiredVariants[it.id] = p to it }
        return p
    }

    /**
     * Variants = sizes × colors (a single default variant without either). A variant keeps its id
     * across edits as long as its size/color pair stays.
     */
    private fun buildVariants(p: Product): List<VariantDto> {
        val old = p.variants.associateBy { it.size to it.color }
        val plain = p.sizes.isEmpty() && p.colors.isEmpty()
        return p.sizes.ifEmpty { listOf(null) }.flatMap { size ->
            p.colors.ifEmpty { listOf(null) }.map { color ->
                val sku = listOfNotNull(p.sku, size, color).joinToString("-")
                VariantDto(old[size to color]?.id ?: nextVariantId++, sku, if (plain) p.barcode else null, size, color, plain)
            }
        }
    }

    @Synchronized
    fun syncBrand(req: ClassificationSyncRequest): BrandSyncResponse {
        val (applied, c) = syncClassification(brands, req, "marca") { id -> products.any { !it.deleted && it.brandId == id } }
        return BrandSyncResponse(applied, c?.let { BrandDto(it.id, it.key, it.name) })
    }

    @Synchronized
    fun syncGroup(req: ClassificationSyncRequest): CategorySyncResponse {
        val (applied, c) = syncClassification(groups, req, "categoría") { id -> products.any { !it.deleted && it.groupId == id } }
        return CategorySyncResponse(applied, c?.let { ProductGroupDto(it.id, it.key, it.name) })
    }

    /** Create or update by id, else by key; the latest modifiedAt wins. */
    private fun syncClassification(
        list: MutableList<Classification>, req: ClassificationSyncRequest, label: String, inUse: (Int) -> Boolean,
    ): Pair<Boolean, Classification?> {
        val at = instant(req.modifiedAt)
        val key = req.key.trim()
        val existing = req.id?.let { id -> list.firstOrNull { it.id == id } } ?: list.firstOrNull { !it.deleted && it.key == key }
        if (existing != null && existing.modifiedAt.isAfter(at)) return false to existing.takeIf { !it.deleted }
        if (req.deleted) {
            if (existing == null) return true to null
            if (inUse(existing.id)) throw StubError(409, "in_use", "La $label ${existing.name} está en uso por productos")
            existing.deleted = true
            existing.modifiedAt = at
            return true to existing
        }
        val name = req.name.trim().ifEmpty { throw StubError(422, "invalid_name", "El nombre es obligatorio") }
        if (key.isEmpty()) throw StubError(422, "invalid_key", "La clave es obligatoria")
        if (list.any { it !== existing && !it.deleted && it.key == key }) {
            throw StubError(409, "duplicate_key", "Ya existe una $label con la clave $key")
        }
        val c = existing ?: Classification(nextId(), key, name, at).also { list += it }
        c.key = key
        c.name = name
        c.modifiedAt = at
        c.deleted = false
        return true to c
    }

    // ---- customers ------------------------------------------------------------------------------

    @Synchronized
    fun createCustomer(req: CreateCustomerRequest): CustomerDto {
        val doc = req.docNumber.trim()
        checkCustomer(req.name, req.docType)
        if (doc.isNotEmpty() && customers.any { !it.deleted && it.docNumber == doc }) {
            throw StubError(409, "duplicate_customer", "Ya existe un cliente con el documento $doc")
        }
        val c = Customer(nextId(), req.name.trim(), req.docType, doc.ifEmpty { null }, req.phone.trim().ifEmpty { null },
            req.email.trim().ifEmpty { null }, false, now())
        customers += c
        return c.toDto()
    }

    /** Create or update by id, else by document number; the latest modifiedAt wins. */
    @Synchronized
    fun syncCustomer(req: CustomerSyncRequest): CustomerSyncResponse {
        val at = instant(req.modifiedAt)
        val doc = req.docNumber.trim()
        val existing = req.id?.let { id -> customers.firstOrNull { it.id == id } }
            ?: doc.takeIf { it.isNotEmpty() }?.let { d -> customers.firstOrNull { !it.deleted && it.docNumber == d } }
        if (existing != null && existing.modifiedAt.isAfter(at)) {
            return CustomerSyncResponse(false, existing.takeIf { !it.deleted }?.toDto())
        }
        if (req.deleted) {
            if (existing == null) return CustomerSyncResponse(true, null)
            existing.deleted = true
            existing.modifiedAt = at
            return CustomerSyncResponse(true, existing.toDto())
        }
        checkCustomer(req.name, req.docType)
        if (doc.isNotEmpty() && customers.any { it !== existing && !it.deleted && it.docNumber == doc }) {
            throw StubError(409, "duplicate_customer", "Ya existe un cliente con el documento $doc")
        }
        val c = existing ?: Customer(nextId(), req.name.trim(), req.docType, null, null, null, false, at).also { customers += it }
        c.name = req.name.trim()
        c.docType = req.docType
        c.docNumber = doc.ifEmpty { null }
        c.phone = req.phone.trim().ifEmpty { null }
        c.email = req.email.trim().ifEmpty { null }
        c.modifiedAt = at
        c.deleted = false
        return CustomerSyncResponse(true, c.toDto())
    }

    private fun checkCustomer(name: String, docType: String) {
        if (name.isBlank()) throw StubError(422, "invalid_name", "El nombre es obligatorio")
        if (docType !in listOf("none", "ruc", "ci")) throw StubError(422, "invalid_doc_type", "Tipo de documento inválido: $docType")
    }

    // ---- credit ---------------------------------------------------------------------------------

    /** A supervisor's username and PIN enable the customer's credit. */
    @Synchronized
    fun releaseCredit(req: CreditReleaseRequest): CreditReleaseResponse {
        val customer = liveCustomer(req.customerId)
        val supervisor = users.firstOrNull { it.username == req.username.trim() && it.pin == req.pin }
        if (supervisor == null || supervisor.roleKey !in SUPERVISOR_ROLES) {
            throw StubError(403, "invalid_supervisor", "Usuario o PIN de supervisor incorrecto")
        }
        customer.creditEnabled = true
        customer.modifiedAt = now()
        return CreditReleaseResponse(true, customer.toDto())
    }

    /** Replies alreadyEnabled when credit is on; otherwise opens a pending request (approved or declined outside the program). */
    @Synchronized
    fun createCreditRequest(req: CreditRequestCreate): CreditRequestDto {
        val customer = liveCustomer(req.customerId)
        if (customer.creditEnabled) return CreditRequestDto(null, STATUS_ALREADY_ENABLED, true)
        val amount = decimal(req.amount, "Monto inválido")
        if (amount.signum() <= 0) throw StubError(422, "invalid_amount", "El monto debe ser mayor a cero")
        val r = CreditRequest(nextId(), customer.id, amount, STATUS_PENDING, now())
        creditRequests += r
        return CreditRequestDto(r.id, r.status, false)
    }

    @Synchronized
    fun creditRequest(id: Int): CreditRequest =
        creditRequests.firstOrNull { it.id == id } ?: throw StubError(404, "not_found", "La solicitud de crédito no existe")

    @Synchronized
    fun creditRequestStatus(id: Int): CreditRequestStatusDto {
        val r = creditRequest(id)
        return CreditRequestStatusDto(r.status, customers.first { it.id == r.customerId }.creditEnabled)
    }

    /** Approval happens outside the program: only a test calls this, in-process. */
    @Synchronized
    fun approveCreditRequest(id: Int) {
        val r = creditRequest(id)
        r.status = "approved"
        customers.first { it.id == r.customerId }.apply { creditEnabled = true; modifiedAt = now() }
    }

    /** Declining happens outside the program: only a test calls this, in-process. */
    @Synchronized
    fun declineCreditRequest(id: Int) {
        creditRequest(id).status = "declined"
    }

    // ---- files ----------------------------------------------------------------------------------

    /** Stores a product image and returns its path under `files/`; an existing product with [sku] takes it. */
    @Synchronized
    fun storeProductImage(sku: String, bytes: ByteArray, contentType: String): String {
        val s = sku.trim().ifEmpty { throw StubError(422, "invalid_sku", "El SKU es obligatorio") }
        if (bytes.isEmpty()) throw StubError(422, "empty_image", "La imagen está vacía")
        val type = contentType.substringBefore(';').trim().lowercase()
        if (!type.startsWith("image/")) throw StubError(415, "unsupported_type", "El archivo no es una imagen")
        val ext = when (type) { "image/png" -> "png"; "image/webp" -> "webp"; "image/gif" -> "gif"; else -> "jpg" }
        val path = "products/${s.replace(Regex("[^A-Za-z0-9._-]"), "_")}.$ext"
        files[path] = StoredFile(bytes, type, "\"" + sha256(bytes).take(32) + "\"")
        products.firstOrNull { !it.deleted && it.sku == s }?.imagePath = path
        return path
    }

    @Synchronized
    fun file(path: String): StoredFile? = files[path]

    // ---- reports --------------------------------------------------------------------------------

    @Synchronized
    fun reportClosures(from: LocalDate?, to: LocalDate?, branchId: Int?): List<ClosureDto> =
        closures.filter { (branchId == null || it.branchId == branchId) && inRange(it.closedAt, from, to) }
            .sortedByDescending { it.closedAt }.map { it.dto }

    @Synchronized
    fun validateClosure(s: Session, id: Int): ClosureDto {
        val c = closures.firstOrNull { it.dto.id == id } ?: throw StubError(404, "not_found", "El cierre no existe")
        if (c.dto.validatedBy == null) c.dto = c.dto.copy(validatedBy = s.user.id)
        return c.dto
    }

    /** Payments of the sales in range, per method and currency. Credit sales carry no payments. */
    @Synchronized
    fun salesByPayment(from: LocalDate?, to: LocalDate?, branchId: Int?): List<PaymentMethodRowDto> =
        salesIn(from, to, branchId).flatMap { it.response.sale.payments }
            .groupBy { it.method to it.currency }
            .map { (k, ps) ->
                PaymentMethodRowDto(k.first, k.second, ps.size, money(ps.sumOf { BigDecimal(it.amount) }),
                    money(ps.sumOf { BigDecimal(it.amountPyg) }))
            }
            .sortedWith(compareBy({ it.method }, { currencies.indexOfFirst { c -> c.code == it.currency } }))

    /** Quantities and PYG totals of the sales in range, per variant, largest total first. */
    @Synchronized
    fun salesByProduct(from: LocalDate?, to: LocalDate?, branchId: Int?): List<ProductRowDto> =
        salesIn(from, to, branchId).flatMap { it.response.sale.lines }
            .groupBy { it.variantId }
            .map { (variantId, ls) ->
                val product = variant(variantId)?.first
                ProductRowDto(
                    productName = ls.first().productName,
                    variantSku = ls.first().variantSku,
                    category = product?.let { p -> groups.firstOrNull { it.id == p.groupId }?.name },
                    quantity = qty(ls.sumOf { BigDecimal(it.quantity) }),
                    lineTotal = money(ls.sumOf { BigDecimal(it.lineTotal.amount) }),
                )
            }
            .sortedByDescending { BigDecimal(it.lineTotal) }

    private fun salesIn(from: LocalDate?, to: LocalDate?, branchId: Int?) =
        sales.filter { (branchId == null || it.response.sale.branchId == branchId) && inRange(it.createdAt, from, to) }

    private fun inRange(at: Instant, from: LocalDate?, to: LocalDate?): Boolean {
        val day = at.atZone(ZoneId.systemDefault()).toLocalDate()
        return (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))
    }

    // ---- updates --------------------------------------------------------------------------------

    /** The manifest of the offered version for [os]/[arch], or null when no update is offered. */
    internal fun updateManifest(os: String, arch: String): UpdateManifest? {
        val version = updateVersion ?: return null
        val bytes = artifactBytes(version, os, arch)
        return UpdateManifest(version, os, arch, extFor(os), "stub", ts(startedAt), sha256(bytes), bytes.size.toLong())
    }

    /** Bytes of `SelreNor-<os>-<arch>.<ext>` for the offered version, or null. */
    fun artifact(name: String): ByteArray? {
        val version = updateVersion ?: return null
        val m = Regex("SelreNor-([A-Za-z0-9_]+)-([A-Za-z0-9_]+)\\.([a-z]+)").matchEntire(name) ?: return null
        val (os, arch, ext) = m.destructured
        if (ext != extFor(os)) return null
        return artifactBytes(version, os, arch)
    }

    private fun extFor(os: String) = when (os.lowercase()) {
        "windows", "win" -> "msi"
        "mac", "macos", "osx", "darwin" -> "dmg"
        else -> "deb"
    }

    /** Generated installer bytes: deterministic per version/os/arch, so the manifest's sha256 matches. */
    private fun artifactBytes(version: String, os: String, arch: String): ByteArray {
        val seed = MessageDigest.getInstance("SHA-256").digest("$version/$os/$arch".toByteArray())
        val head = "SelreNor stand-in installer $version $os $arch\n".toByteArray()
        return head + ByteArray(64 * 1024) { i -> (seed[i % seed.size].toInt() xor (i * 31)).toByte() }
    }

    // ---- helpers --------------------------------------------------------------------------------

    private fun Product.toDto() = ProductDto(
        id = id, sku = sku, barcode = barcode, name = name, groupId = groupId, brandId = brandId, unit = unit,
        price = MoneyDto(money(price), BASE), ivaRate = ivaRate, imagePath = imagePath, sizes = sizes, colors = colors,
        variants = variants,
    )

    private fun Customer.toDto() = CustomerDto(id, name, docType, docNumber, phone, email, creditEnabled, ts(modifiedAt))

    private fun Shift.toDto() = ShiftDto(id, branchId, cashierUserId, userName(cashierUserId), openedBy, userName(openedBy),
        ts(openedAt), closedAt?.let(::ts), funds)

    private fun userName(id: Int) = users.firstOrNull { it.id == id }?.fullName ?: ""

    /** A variant of any product (deleted ones too) or one retired by an edit: for sales and reports. */
    private fun variant(id: Int): Pair<Product, VariantDto>? =
        products.firstNotNullOfOrNull { p -> p.variants.firstOrNull { it.id == id }?.let { p to it } } ?: retiredVariants[id]

    private fun liveVariant(id: Int): Pair<Product, VariantDto>? =
        products.filter { !it.deleted }.firstNotNullOfOrNull { p -> p.variants.firstOrNull { it.id == id }?.let { p to it } }

    private fun liveCustomer(id: Int) =
        customers.firstOrNull { it.id == id && !it.deleted } ?: throw StubError(404, "not_found", "El cliente no existe")

    private fun currencyOrFail(code: String) {
        if (code !in rates) throw StubError(422, "invalid_currency", "Moneda desconocida: $code")
    }

    /** "0.10" and "0.1000" alike become the "0.1000" the client compares with. */
    private fun ivaRate(raw: String): String {
        val r = raw.trim().toBigDecimalOrNull() ?: throw StubError(422, "invalid_iva", "Tasa de IVA inválida: $raw")
        return when {
            r.compareTo(BigDecimal("0.10")) == 0 -> IVA_10
            r.compareTo(BigDecimal("0.05")) == 0 -> IVA_5
            r.signum() == 0 -> "0.0000"
            else -> throw StubError(422, "invalid_iva", "Tasa de IVA inválida: $raw")
        }
    }

    private fun decimal(raw: String, message: String): BigDecimal =
        raw.trim().toBigDecimalOrNull() ?: throw StubError(422, "invalid_number", "$message: $raw")

    private fun instant(raw: String): Instant =
        runCatching { Instant.parse(raw) }.recoverCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
            ?: throw StubError(422, "invalid_date", "Fecha de modificación inválida: $raw")

    private fun csv(raw: String) = raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

    companion object {
        const val PERM_CAJA = "caja"
        const val PERM_INVENTORY = "inventory"
        const val PERM_CLOSURES_REPORT = "closures_report"
        const val PERM_SALES_REPORT = "sales_report"
        const val BASE = "PYG"
        const val IVA_10 = "0.1000"
        const val IVA_5 = "0.0500"
        const val STATUS_PENDING = "pending"
        const val STATUS_ALREADY_ENABLED = "already_enabled"
        private val SUPERVISOR_ROLES = setOf("admin", "supervisor")
        private val INVOICE = Regex("(\\d{3}-\\d{3})-\\d{7}")
        private const val CONSUMER_FINAL = "Consumidor Final"
        private const val NO_DOCUMENT = "Sin documento"

        fun ts(i: Instant): String = i.toString()
        fun money(x: BigDecimal): String = x.setScale(2, RoundingMode.HALF_UP).toPlainString()
        fun rate(x: BigDecimal): String = x.setScale(4, RoundingMode.HALF_UP).toPlainString()
        fun qty(x: BigDecimal): String = x.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        fun pyg(amount: BigDecimal, rate: BigDecimal): BigDecimal = (amount * rate).setScale(2, RoundingMode.HALF_UP)
        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** "Gs. 150.000", as the client prints it. */
        fun gs(x: BigDecimal): String = Money.gs(x.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact())

        /** "12", "12,50", "1.234,05": a native amount in es-PY form. */
        fun native(x: BigDecimal): String {
            val minor = x.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
            val cents = minor % 100
            return Money.groupEsPy(minor / 100) + if (cents == 0L) "" else "," + cents.toString().padStart(2, '0')
        }

        /** "2", "1,50 m": the invoice's quantity text, with the unit for measured units. */
        fun quantityLabel(q: BigDecimal, unit: String): String {
            val minor = q.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
            val text = if (minor % 100 == 0L) "${minor / 100}" else "${minor / 100},${(minor % 100).toString().padStart(2, '0')}"
            return if (Units.measured(unit)) "$text ${Units.short(unit)}" else text
        }
    }
}
