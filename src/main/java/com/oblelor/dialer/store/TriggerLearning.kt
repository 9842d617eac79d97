package com.oblelor.dialer.store

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Per-action auto-learner — tracks when a trigger condition held (candidates)
 * and whether the user manually tapped the action shortly after.
 *
 *   Candidate window  — moments when the trigger fires.
 *   Manual tap window — when the user tapped the action button.
 *
 * Correlation = share of candidates with a manual tap within ±3 min.
 *
 *   - corr ≥ 60 % (after enough samples) → autoFireInside = true
 *
 * Each action key has its own state.
 */
object TriggerLearning {

    /**
     * All state for one action lives in a single preference entry "tl_<key>" holding JSON fields c
     * (candidates), t (taps) and on.
     */
    private const val FILE = "trigger_learning"
    /**
     * Both lists are cut to their newest 30 entries on every save, so correlation never covers
     * more than 30 candidates.
     */
    private const val WINDOW_SIZE = 30
    private const val MIN_SAMPLES = 10
    private const val ENABLE_THRESHOLD = 0.6f
    private const val DISABLE_THRESHOLD = 0.4f
    // 180 s tolerance for matching a candidate window with a manual tap.
    private const val MATCH_WINDOW_MS = 180_000L

    enum class Verdict { LEARNING, ENABLED, DISABLED }

    data class Status(
        val candidates: Int,
        val taps: Int,
        val matches: Int,
        val correlation: Float,
        val verdict: Verdict,
        val reason: String
    )

    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        // Repeat calls keep the first preferences handle.
        if (::sp.isInitialized) return
        sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    private fun loadList(key: String, jsonField: String): MutableList<Long> {
        val json = sp.getString(jsonKey(key), null) ?: return mutableListOf()
        // Stored JSON that won't parse reads as an empty list instead of throwing.
        return try {
            val arr = JSONObject(json).optJSONArray(jsonField) ?: return mutableListOf()
            val out = mutableListOf<Long>()
            for (i in 0 until arr.length()) out += arr.optLong(i)
            out
        } catch (_: Exception) { mutableListOf() }
    }

    private fun saveLists(key: String, candidates: List<Long>, taps: List<Long>, enabled: Boolean) {
        val obj = JSONObject()
            .put("c", JSONArray(candidates.takeLast(WINDOW_SIZE)))
            .put("t", JSONArray(taps.takeLast(WINDOW_SIZE)))
            .put("on", enabled)
        sp.edit().putString(jsonKey(key), obj.toString()).apply()
    }

    private fun isEnabled(key: String): Boolean {
        val json = sp.getString(jsonKey(key), null) ?: return false
        return try { JSONObject(json).optBoolean("on", false) } catch (_: Exception) { false }
    }

    private fun jsonKey(key: String) = "tl_$key"

    // ── Public API ───────────────────────────────────────────────────────

    /** Marks a "candidate moment" when the trigger fires. */
    fun recordCandidate(actionKey: String) {
        if (!::sp.isInitialized) return
        // Once enabled, nothing is recorded and recompute never clears the flag, so only reset
        // returns the action to learning.
        if (isEnabled(actionKey)) return  // freeze learning while auto-enabled
        val cand = loadList(actionKey, "c")
        val taps = loadList(actionKey, "t")
        cand += System.currentTimeMillis()
        // Saved before recompute because recompute reloads both lists from preferences.
        saveLists(actionKey, cand, taps, false)
        recompute(actionKey)
    }

    /** Records a manual tap of the action button. */
    fun recordManualTap(actionKey: String) {
        if (!::sp.isInitialized) return
        if (isEnabled(actionKey)) return  // freeze learning while auto-enabled — taps don't bias the verdict
        val cand = loadList(actionKey, "c")
        val taps = loadList(actionKey, "t")
        taps += System.currentTimeMillis()
        saveLists(actionKey, cand, taps, false)
        recompute(actionKey)
    }

    /** Should auto-fire happen when inside the trigger window? */
    fun shouldAutoFireInside(actionKey: String): Boolean {
        if (!::sp.isInitialized) return false
        return isEnabled(actionKey)
    }

    /** Snapshot for UI/diagnostics. */
    fun getStatus(actionKey: String): Status {
        if (!::sp.isInitialized) {
            return Status(0, 0, 0, 0f, Verdict.LEARNING, "Инициализация")
        }
        val cand = loadList(actionKey, "c")
        val taps = loadList(actionKey, "t")
        val matches = countMatches(cand, taps)
        val corr = if (cand.isNotEmpty()) matches / cand.size.toFloat() else 0f
        val enabled = isEnabled(actionKey)
        val verdict = when {
            // LEARNING wins over the stored flag; recompute sets the flag only with at least 10
            // candidates.
            cand.size < MIN_SAMPLES -> Verdict.LEARNING
            enabled -> Verdict.ENABLED
            else -> Verdict.DISABLED
        }
        val reason = when (verdict) {
            Verdict.LEARNING -> "Собрано ${cand.size} событий из ${MIN_SAMPLES}. Тапай руками — система учится"
            Verdict.ENABLED -> "Корреляция ${(corr * 100).toInt()}% — авто-открытие включено. Сбор данных заморожен, нажмите «Сбросить обучение» если появятся ложные срабатывания"
            Verdict.DISABLED -> "Корреляция ${(corr * 100).toInt()}% (нужно ≥60%). Продолжаю учиться — открывай тапом"
        }
        return Status(cand.size, taps.size, matches, corr, verdict, reason)
    }

    fun reset(actionKey: String) {
        if (!::sp.isInitialized) return
        sp.edit().remove(jsonKey(actionKey)).apply()
    }

    // ── Internal ─────────────────────────────────────────────────────────
    private fun recompute(actionKey: String) {
        val cand = loadList(actionKey, "c")
        val taps = loadList(actionKey, "t")
        if (cand.size < MIN_SAMPLES) return
        val matches = countMatches(cand, taps)
        // Example: 7 of 10 matched candidates gives 0.7, which enables auto-fire; 5 of 10 gives
        // 0.5 and leaves it off.
        val corr = matches / cand.size.toFloat()
        if (!isEnabled(actionKey) && corr >= ENABLE_THRESHOLD) {
            saveLists(actionKey, cand, taps, true)
        }
    }

    /**
     * Counts candidates, not taps: one tap within 180 s of three candidates yields three matches.
     */
    private fun countMatches(candidates: List<Long>, taps: List<Long>): Int {
        if (candidates.isEmpty() || taps.isEmpty()) return 0
        return candidates.count { c ->
            taps.any { abs(it - c) <= MATCH_WINDOW_MS }
        }
    }
}
