/*
 * Shows a countdown progress report while a failed download waits to retry. All progress members
 * are delegated to an inner mutable report whose total is the delay in seconds. The caller builds
 * it from a delay and an optional HTTP status, then calls doWait, which reports, sleeps and
 * increments once per second.
 */
package hydraulic.shell.impl

import dev.progress4j.api.MutableProgressReport
import dev.progress4j.api.ProgressReport

class WaitingForRetryProgress private constructor(
    private val report: MutableProgressReport,
    val statusCode: Int?,
) :
    MutableProgressReport by report {
    constructor(delayInSeconds: Int, statusCode: Int?) : this(ProgressReport.create(
        "Download failed, waiting $delayInSeconds seconds to retry${if (statusCode != null) " [HTTP $statusCode]" else ""}",
        delayInSeconds.toLong()
    ).mutableReport(), statusCode)

    internal fun doWait(tracker: ProgressReport.Tracker) {
        // With a delay of 3, this loops four times: it reports 0 to 3 and sleeps about four
        // seconds in all.
        repeat(expectedTotal.toInt() + 1) {
            tracker.report(this)
            Thread.sleep(1_000)
            increment(1)
        }
    }

}
