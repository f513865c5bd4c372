// Stand-in for the progress library's report types, which can't be had here: only the members this project calls.
package dev.progress4j.api

interface ProgressReport {
    val message: String
    val expectedTotal: Long
    val completed: Long

    fun mutableReport(): MutableProgressReport

    fun interface Tracker {
        fun report(progress: ProgressReport)
    }

    companion object {
        fun create(message: String, expectedTotal: Long): ProgressReport = Report(message, expectedTotal, 0)
    }
}

interface MutableProgressReport : ProgressReport {
    fun increment(amount: Long)
}

private class Report(
    override val message: String,
    override val expectedTotal: Long,
    override var completed: Long
) : MutableProgressReport {
    override fun mutableReport(): MutableProgressReport = Report(message, expectedTotal, completed)

    override fun increment(amount: Long) {
        completed += amount
    }
}
