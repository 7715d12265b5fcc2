/*
 * Keeps up to six saved vehicles as one JSON array string under the "list" key of a private
 * SharedPreferences file. Each change reads the whole list, edits it in memory and writes it back
 * whole. save puts the newest entry first and refuses a new number once the list is full, and
 * clearAll wipes the file and resets pending.
 */
package com.example.ui.screens

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/* ---------- Auto-saved vehicles (on-device, max 6) ---------- */

object SavedVehicleStore {
    private const val PREF = "saved_vehicles"
    const val MAX = 6
    /** A pending vehicle number; reset by clearAll. */
    var pending: String? = null

    fun load(ctx: Context): List<SavedVehicle> {
        return try {
            val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString("list", "[]") ?: "[]"
            // Any parse failure, such as text that is not JSON, drops into the catch and returns
            // an empty list instead of throwing.
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // optString turns a missing field into an empty string, so entries with missing
                // fields still load.
                SavedVehicle(o.optString("number"), o.optString("billerId"),
                    o.optString("bankName"), o.optString("mobile"))
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun write(ctx: Context, list: List<SavedVehicle>) {
        val arr = JSONArray()
        list.forEach { v -> arr.put(JSONObject()
            .put("number", v.number).put("billerId", v.billerId)
            .put("bankName", v.bankName).put("mobile", v.mobile)) }
        // apply() saves to disk in the background, but a load() made right after already sees the
        // new list.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("list", arr.toString()).apply()
    }

    /** Save (or upsert) a vehicle, newest first. Returns false when the list is full and the number is new. */
    fun save(ctx: Context, number: String, billerId: String, bankName: String, mobile: String): Boolean {
        val list = load(ctx)
        // An existing number is still updated when the list is full; only a seventh new number is
        // refused.
        if (list.size >= MAX && list.none { it.number == number }) return false
        val without = list.filter { it.number != number }
        // For example, re-saving the third of six entries removes its old copy and puts the new
        // one at the front, so the list stays at six; take(MAX) also cuts any stored list that is
        // over the limit.
        write(ctx, (listOf(SavedVehicle(number, billerId, bankName, mobile)) + without).take(MAX))
        return true
    }

    /**
     * The list is written back even when the number is absent.
     */
    fun remove(ctx: Context, number: String) =
        write(ctx, load(ctx).filter { it.number != number })

    /** Clear all stored saved vehicles. */
    fun clearAll(ctx: Context) {
        // clear() empties the whole preferences file, not just the "list" key.
        try { ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply() }
        catch (_: Exception) {}
        pending = null
    }
}
