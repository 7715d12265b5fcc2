// Stands in for the app's backend (for development and tests): mobile/DTH recharge, bill payments
// (BBPS, FASTag) and the paid look-ups (RC, DL, PAN, UPI, Voter, Aadhaar-PAN).
package com.example.backend

private val VEHICLE = Regex("^[A-Z]{2}[0-9]{1,2}[A-Z]{1,3}[0-9]{3,4}$")

private fun Api.records(kind: String) = state.data["records"].obj()[kind].objs()

// ── recharge ────────────────────────────────────────────────────────────────

internal fun Api.detectOperator(r: Req): Reply {
    val mobile = r.q("mobile")
    if (!Regex("^[0-9]{10}$").matches(mobile)) throw ApiError(400, "Enter a 10-digit mobile number")
    val hit = state.data["operatorPrefixes"].objs()
        .filter { mobile.startsWith(it["prefix"].text()) }
        .maxByOrNull { it["prefix"].text().length }
        ?: throw ApiError(404, "Operator not found for this number")
    return ok("", linkedMapOf("operator" to hit["operator"].text(), "circle" to hit["circle"].text()))
}

internal fun Api.mobilePlans(r: Req): Reply {
    val op = r.q("operator").lowercase()
    val circle = r.q("circle").lowercase()
    val byOp = state.data["plans"].obj()
    if (op !in byOp) throw ApiError(400, "Unknown operator. Use jio, airtel, vi or bsnl")
    if (circle !in (state.data["circles"] as? List<*>).orEmpty()) throw ApiError(400, "Unknown circle")
    val plans = byOp[op].obj().let { it[circle] ?: it["default"] }.objs().map {
        linkedMapOf("amount" to (it["amount"].num() ?: 0.0), "validity" to it["validity"].text(),
            "description" to it["description"].text(), "categoryLabel" to it["categoryLabel"].text())
    }
    return ok("", linkedMapOf("operator" to op, "circle" to circle, "plans" to plans))
}

internal fun Api.recharge(r: Req): Reply {
    val u = r.me
    val opid = r.str("opid")
    val op = state.data["rechargeOperators"].objs().firstOrNull { it["opid"].text() == opid }
        ?: throw ApiError(400, "Unknown operator id")
    val dth = op["kind"].text() == "DTH"
    val number = r.str("number")
    if (!dth && !Regex("^[0-9]{10}$").matches(number)) throw ApiError(400, "Enter a 10-digit mobile number")
    if (dth && !Regex("^[0-9]{5,20}$").matches(number)) throw ApiError(400, "Enter a valid DTH subscriber id (5 to 20 digits)")
    val amount = r.num("amount")
    if (amount == null || amount % 1.0 != 0.0 || amount < 5 || amount > 10000)
        throw ApiError(400, "Amount must be a whole number from 5 to 10000")
    state.checkCanSpend(u, amount, r.now)
    val desc = "${op["name"].text()} Recharge $number"
    val t = state.charge(u, if (dth) "DTH" else "RECHARGE", amount, desc, r.now, "OP" + randomDigits(10))
    return ok("Recharge successful", t.toJson())
}

// ── bill payments ───────────────────────────────────────────────────────────

internal fun Api.categories(r: Req): Reply =
    ok("", state.data["categories"].objs().map { linkedMapOf("id" to it["id"].text(), "name" to it["name"].text()) })

private fun billerJson(b: Map<String, Any?>) = linkedMapOf<String, Any?>(
    "opid" to b["opid"].text(), "name" to b["name"].text(), "service" to b["service"].text(),
    "billFetchSupported" to (b["billFetchSupported"] == true)
)

private fun Api.biller(opid: String) =
    state.data["billers"].objs().firstOrNull { it["opid"].text() == opid } ?: throw ApiError(404, "Biller not found")

private fun isFastag(b: Map<String, Any?>) = b["service"].text() == "fastag"
private fun Api.feeOf(b: Map<String, Any?>) = if (isFastag(b)) state.cfg("bbps", "fastagFee").num() ?: 3.0 else 0.0

/** The consumer or vehicle number in its stored form; FASTag numbers are upper-cased without spaces. */
private fun billNumber(b: Map<String, Any?>, raw: String): String {
    if (isFastag(b)) {
        val v = raw.uppercase().filter { it.isLetterOrDigit() }
        if (!VEHICLE.matches(v)) throw ApiError(400, "Enter a valid vehicle number, for example MH12AB1234")
        return v
    }
    val n = raw.trim()
    if (!Regex("^[A-Za-z0-9-]{4,30}$").matches(n)) throw ApiError(400, "Enter a valid consumer number")
    return n
}

private fun Api.bill(opid: String, number: String) = state.data["bills"].objs()
    .firstOrNull { it["opid"].text() == opid && it["number"].text().equals(number, ignoreCase = true) }

internal fun Api.billers(r: Req): Reply {
    val service = r.q("service")
    if (service.isEmpty()) throw ApiError(400, "service is required")
    return ok("", state.data["billers"].objs().filter { it["service"].text() == service }.map { billerJson(it) })
}

internal fun Api.billerDetails(r: Req): Reply {
    val b = biller(r.q("opid"))
    val d = billerJson(b)
    d["fee"] = feeOf(b)
    d["minAmount"] = b["minAmount"].num() ?: 1.0
    d["maxAmount"] = b["maxAmount"].num() ?: 100000.0
    d["params"] = listOf(linkedMapOf("key" to "number", "label" to if (isFastag(b)) "Vehicle Number" else "Consumer Number"))
    return ok("", d)
}

internal fun Api.fetchBill(r: Req): Reply {
    val b = biller(r.str("opid"))
    if (b["billFetchSupported"] != true) throw ApiError(400, "Bill fetch is not supported for this biller")
    val bill = bill(b["opid"].text(), billNumber(b, r.str("number")))
        ?: throw ApiError(404, "No bill found for this number")
    return ok("", linkedMapOf("customerName" to bill["customerName"].text(), "amount" to (bill["amount"].num() ?: 0.0),
        "dueDate" to bill["dueDate"].text(), "billNumber" to bill["billNumber"].text()))
}

internal fun Api.payBill(r: Req): Reply {
    val u = r.me
    val b = biller(r.str("opid"))
    val number = billNumber(b, r.str("number"))
    val mobile = r.str("mobile").replace(" ", "")
    if (mobile.isNotEmpty() && !Regex("^(\\+?91)?[0-9]{10}$").matches(mobile))
        throw ApiError(400, "Enter a valid 10-digit mobile number")
    val amount = r.num("amount")
    val min = b["minAmount"].num() ?: 1.0
    val max = b["maxAmount"].num() ?: 100000.0
    if (amount == null || amount.isNaN() || amount < min || amount > max || money(amount) != amount)
        throw ApiError(400, "Amount must be from Rs ${min.text()} to Rs ${max.text()}")
    if (b["billFetchSupported"] == true && bill(b["opid"].text(), number) == null)
        throw ApiError(404, "No bill found for this number")
    val total = money(amount + feeOf(b))
    state.checkCanSpend(u, total, r.now)
    val name = b["name"].text()
    val t = if (isFastag(b)) state.charge(u, "FASTAG", total, "FASTag $number $name", r.now, "BP" + randomDigits(10))
        else state.charge(u, "BBPS", total, "$name $number", r.now, "BP" + randomDigits(10))
    return ok("Payment successful", t.toJson().also { it["fee"] = feeOf(b); it["billAmount"] = amount })
}

// ── paid look-ups ───────────────────────────────────────────────────────────

private fun Api.priceOf(svc: String): Double? = state.data["prices"].obj()[svc].num()

internal fun Api.price(svc: String): Reply = ok("", linkedMapOf("price" to priceOf(svc)))

private val RC_LABELS = linkedMapOf(
    "rcNumber" to "Registration No", "rcStatus" to "RC Status", "ownerName" to "Owner", "fatherName" to "Father",
    "mobile" to "Mobile", "presentAddress" to "Present Address", "permanentAddress" to "Permanent Address",
    "maker" to "Maker", "model" to "Model", "category" to "Category", "vehClass" to "Vehicle Class",
    "fuel" to "Fuel", "color" to "Color", "norms" to "Emission Norms", "seatCap" to "Seating", "standingCap" to "Standing",
    "registeredAt" to "Registered At", "regDate" to "Registration Date", "fitUpTo" to "Fitness Up To",
    "taxUpto" to "Tax Up To", "puccUpto" to "PUCC Up To", "puccNo" to "PUCC No", "insuranceCompany" to "Insurer",
    "insuranceUpto" to "Insurance Up To", "policyNo" to "Policy No", "financer" to "Financer",
    "chassis" to "Chassis No", "engine" to "Engine No"
)
private val DL_LABELS = linkedMapOf(
    "dlNumber" to "DL Number", "name" to "Name", "dob" to "Date of Birth", "fatherName" to "Father / Husband",
    "address" to "Address", "issueDate" to "Issued On", "validTill" to "Valid Till", "rto" to "Issuing Authority",
    "vehicleClasses" to "Classes of Vehicle"
)

private class Lookup(val description: String, val find: () -> Map<String, Any?>?, val reply: (Map<String, Any?>) -> Map<String, Any?>)

/** Runs a paid look-up: validate, block check, charge, look up, refund when nothing is found. */
internal fun Api.lookup(svc: String, r: Req): Reply {
    val u = r.me
    val l = when (svc) {
        "rc", "rc-pdf", "rc-advanced", "rc-lite" -> {
            val rc = r.str("rcNumber").uppercase()
            if (!Regex("^[A-Z0-9]{4,10}$").matches(rc)) throw ApiError(400, "Enter a valid vehicle number, for example DL01AB1234")
            val prefix = mapOf("rc" to "RC Download", "rc-pdf" to "RC PDF", "rc-advanced" to "RC Advanced", "rc-lite" to "RC Lite")[svc]
            Lookup("$prefix $rc", { records("rc").firstOrNull { it["rcNumber"].text() == rc } }) { rec ->
                val details = RC_LABELS.keys.associateWith { rec[it].text() }
                // A record whose PDF is not ready ("pdfReady": false) comes back without a link.
                linkedMapOf<String, Any?>("details" to details).also { if (rec["pdfReady"] != false)
                    it["pdfUrl"] = pdf("Vehicle RC details", details.filterValues { v -> v.isNotBlank() }.map { (k, v) -> "${RC_LABELS[k]}: $v" }) }
            }
        }
        "dl" -> {
            val dl = r.str("dlNumber").uppercase()
            val dob = r.str("dob")
            if (!Regex("^[A-Z]{2}[0-9]{11,13}$").matches(dl)) throw ApiError(400, "Enter a valid DL number, for example MH1220110012345")
            if (parseDob(dob, r.now) == null) throw ApiError(400, "Enter the date of birth as dd/mm/yyyy")
            Lookup("DL Download $dl", { records("dl").firstOrNull { it["dlNumber"].text() == dl && it["dob"].text() == dob } }) { rec ->
                linkedMapOf("dlNumber" to dl, "name" to rec["name"].text(),
                    "pdfUrl" to pdf("Driving Licence details", DL_LABELS.filterKeys { rec[it].text().isNotBlank() }.map { (k, label) -> "$label: ${rec[k].text()}" }))
            }
        }
        "pan" -> {
            val pan = r.str("panNumber").uppercase()
            if (!Regex("^[A-Z]{5}[0-9]{4}[A-Z]$").matches(pan)) throw ApiError(400, "Enter a valid PAN number, for example ABCDE1234F")
            Lookup("PAN Verify", { records("pan").firstOrNull { it["panNumber"].text() == pan } }) { rec ->
                linkedMapOf("panStatus" to rec["panStatus"].text(), "name" to rec["name"].text(),
                    "aadhaarSeeded" to (rec["aadhaarSeeded"] == true), "category" to rec["category"].text())
            }
        }
        "upi" -> {
            val vpa = r.str("upiId").lowercase()
            if (vpa.length > 50 || !Regex("^[a-z0-9._-]{2,}@[a-z0-9.-]{2,}$").matches(vpa))
                throw ApiError(400, "Enter a valid UPI ID, for example name@bank")
            Lookup("UPI Verify", { records("upi").firstOrNull { it["vpa"].text() == vpa } }) { rec ->
                linkedMapOf("vpa" to vpa, "name" to rec["name"].text())
            }
        }
        "voter" -> {
            val epic = r.str("voterNumber").uppercase()
            if (!Regex("^[A-Z]{3}[0-9]{7}$").matches(epic)) throw ApiError(400, "Enter a valid Voter ID, for example ABC1234567")
            Lookup("Voter Verify", { records("voter").firstOrNull { it["voterNumber"].text() == epic } }) { rec ->
                listOf("name", "relationName", "age", "gender", "state", "area").associateWith { rec[it].text() }
            }
        }
        "aadhaar-pan" -> {
            val aadhaar = r.str("aadhaarNumber")
            if (!Regex("^[0-9]{12}$").matches(aadhaar)) throw ApiError(400, "Enter a 12-digit Aadhaar number")
            Lookup("Aadhaar PAN Check", { records("aadhaarPan").firstOrNull { it["aadhaarNumber"].text() == aadhaar } }) { rec ->
                linkedMapOf("linked" to (rec["linked"] == true), "maskedPan" to rec["maskedPan"].text(), "reason" to rec["reason"].text())
            }
        }
        else -> throw ApiError(404, "Not found")
    }
    val blockedUntil = u.lookupBlockedUntil[svc] ?: 0L
    if (blockedUntil > r.now) {
        val min = maxOf(1L, (blockedUntil - r.now + 59_999) / 60_000)
        throw ApiError(429, "Too many incorrect numbers. Try again after $min minutes")
    }
    val price = priceOf(svc) ?: throw ApiError(503, "This service is not available right now")
    state.checkCanSpend(u, price, r.now)
    val t = state.charge(u, "SERVICE", price, l.description, r.now)
    val rec = l.find()
    if (rec == null) {
        state.refund(u, t, "No record found", r.now)
        val misses = (u.lookupMisses[svc] ?: 0) + 1
        val max = state.cfg("lookups", "maxInvalid").num()?.toInt() ?: 3
        if (misses >= max) {
            u.lookupMisses[svc] = 0
            u.lookupBlockedUntil[svc] = r.now + (state.cfg("lookups", "blockMinutes").num()?.toLong() ?: 30L) * 60_000
        } else u.lookupMisses[svc] = misses
        throw ApiError(404, "No record found for this number")
    }
    u.lookupMisses[svc] = 0
    return ok("Record found", l.reply(rec))
}

/** Makes a one-page PDF of these lines and returns its public https link. */
private fun Api.pdf(title: String, lines: List<String>): String {
    val token = randomHex(16)
    state.files[token] = simplePdf(title, lines)
    return filesBase() + token + ".pdf"
}
