package resources

/** A handle that closes the resource it stands for; the capture resource does that work. */
typealias ResourceHandle = capture.CaptureResource
