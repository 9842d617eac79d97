package com.oblelor.dialer.data

import com.oblelor.dialer.store.Prefs

/** One journal line: when, who did it and what (an action's label), with the action's key. */
data class JournalEntry(val ts: Long, val who: String, val what: String, val key: String? = null)

/** The journal of fired actions: AppState.journal, kept in Prefs across starts. */
object Journal {
    /** Appends to the stored journal too, so a process that never loaded it keeps the older entries. */
    fun log(who: String, what: String, key: String) {
        val e = JournalEntry(System.currentTimeMillis(), who, what, key)
        Prefs.saveJournal(Prefs.getJournal() + e)
        AppState.journal.add(e)
    }

    fun clear() {
        AppState.journal.clear()
        Prefs.saveJournal(emptyList())
    }

    /** The action's current name (its label override where one is set), keeping a failure's " (reason)". */
    fun resolveWhat(e: JournalEntry): String {
        val ov = e.key?.let { Prefs.getOverride(it).first } ?: return e.what
        return ov + (Regex(""" \([^()]*\)$""").find(e.what)?.value ?: "")
    }
}
