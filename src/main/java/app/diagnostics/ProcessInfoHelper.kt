/*
 * Builds report ProcessDetails records, either from given values or from the ActivityManager's
 * running-process list filtered to this app's uid. findCurrentProcess searches that list for the
 * calling pid. If the pid is absent, it falls back to a record built from the pid and a name read
 * through a platform call chosen by API level. A record from the running list is flagged default
 * when its name equals the application's declared process name. A record from buildProcessInfo
 * carries whatever flag is passed, false by default.
 */
package app.diagnostics

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import report.Report

internal object ProcessInfoHelper {
    fun createProcessInfo(
        processName: String,
        pid: Int,
        importance: Int,
    ): Report.Session.Event.Application.ProcessDetails = buildProcessInfo(processName, pid, importance, false)

    fun buildProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefault: Boolean = false,
    ): Report.Session.Event.Application.ProcessDetails =
        Report.Session.Event.Application.ProcessDetails
            .builder()
            .setProcessName(processName)
            .setPid(pid)
            .setImportance(importance)
            .setDefaultProcess(isDefault)
            .build()

    fun getRunningProcesses(context: Context): List<Report.Session.Event.Application.ProcessDetails> {
        val uid = context.applicationInfo.uid
        val defaultProcessName = context.applicationInfo.processName
        // A missing service and a null process list both end up as an empty list rather than null.
        return (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.runningAppProcesses
            .orEmpty()
            .filterNotNull()
            .filter { it.uid == uid }
            .map { process ->
                Report.Session.Event.Application.ProcessDetails
                    .builder()
                    .setProcessName(process.processName)
                    .setPid(process.pid)
                    .setImportance(process.importance)
                    .setDefaultProcess(process.processName == defaultProcessName)
                    .build()
            }
    }

    fun findCurrentProcess(context: Context): Report.Session.Event.Application.ProcessDetails {
        val pid = Process.myPid()
        return getRunningProcesses(context).firstOrNull { it.pid == pid }
            ?: buildProcessInfo(
                processName = currentProcessName(),
                pid = pid,
            )
    }

    /**
     * API 33 itself takes the Application.getProcessName branch because the first check is
     * strictly greater; below API 28 the name is empty.
     */
    private fun currentProcessName(): String =
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            Process.myProcessName()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName().orEmpty()
        } else {
            ""
        }
}
