/*
 * Keeps up to eight recent recharges as one JSON array string in SharedPreferences. save drops any
 * entry with the same number and puts the new one first. remove filters out one number, and
 * clearAll wipes the preferences file.
 */
package com.example.ui.screens

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object RecentRechargeStore {
    private const val PREF = "recent_recharges"
    private const val MAX = 8

    fun load(ctx: Context): List<RecentRecharge> {
        // Corrupt or unreadable stored JSON gives an empty list instead of throwing.
        return try {
            val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("list", "[]")
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                RecentRecharge(
                    o.optString("number"), o.optString("opName"),
                    o.optString("circleSlug"), o.optString("circleName"),
                    o.optInt("amount"), o.optLong("ts")
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun write(ctx: Context, list: List<RecentRecharge>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("number", it.number).put("opName", it.opName)
                .put("circleSlug", it.circleSlug).put("circleName", it.circleName)
                .put("amount", it.amount).put("ts", it.ts))
        }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString("list", arr.toString()).apply()
    }

    /** Newest first, dedupe by number, keep MAX. */
    fun save(ctx: Context, number: String, opName: String, circleSlug: String, circleName: String, amount: Int) {
        // Input is ignored unless the number has exactly ten characters and the operator name is
        // not blank.
        if (number.length != 10 || opName.isBlank()) return
        val cur = load(ctx).filter { it.number != number }
        // Example: with eight stored entries and a new number, the new entry goes first and the
        // oldest is dropped.
        val next = (listOf(RecentRecharge(number, opName, circleSlug, circleName, amount, System.currentTimeMillis())) + cur).take(MAX)
        write(ctx, next)
    }

    fun remove(ctx: Context, number: String) = write(ctx, load(ctx).filter { it.number != number })

    fun clearAll(ctx: Context) = try {
        // Clears every key in this preferences file, not only the list.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    } catch (e: Exception) {}
}
