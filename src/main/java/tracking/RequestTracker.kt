package tracking

import capture.ProcessingRequest

/** The one tracker of the request that is being processed. */
class RequestTracker private constructor() {
    @Volatile
    var request: ProcessingRequest? = null

    companion object {
        @JvmField val instance = RequestTracker()
    }
}
