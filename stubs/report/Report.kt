// Stand-in for Crashlytics' report model (an internal of the Firebase Crashlytics SDK; Firebase is a stand-in here): the process
// details of a report and their builder, which ProcessInfoHelper fills.
package report

object Report {
    object Session {
        object Event {
            object Application {
                class ProcessDetails(val processName: String, val pid: Int, val importance: Int, val isDefaultProcess: Boolean) {
                    class Builder {
                        private var processName = ""
                        private var pid = 0
                        private var importance = 0
                        private var defaultProcess = false

                        fun setProcessName(processName: String) = apply { this.processName = processName }

                        fun setPid(pid: Int) = apply { this.pid = pid }

                        fun setImportance(importance: Int) = apply { this.importance = importance }

                        fun setDefaultProcess(defaultProcess: Boolean) = apply { this.defaultProcess = defaultProcess }

                        fun build() = ProcessDetails(processName, pid, importance, defaultProcess)
                    }

                    companion object {
                        fun builder() = Builder()
                    }
                }
            }
        }
    }
}
