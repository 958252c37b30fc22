/*
 * Output-side types: a config pairs rotation with mirroring, an edge stores the applied and target
 * rotations, and two holders each keep a completer reference that stays null until assigned.
 */
package processing

import futures.Completer

data class OutputConfig(val rotationDegrees: Int, val mirrored: Boolean)

class OutputEdge {
    var rotationDegrees = 0
    var targetRotation = 0

    /** Stores the rotation; -1 for [targetRotation] keeps the one it has. */
    fun updateRotation(rotationDegrees: Int, targetRotation: Int) {
        this.rotationDegrees = rotationDegrees
        if (targetRotation != -1) {
            this.targetRotation = targetRotation
        }
    }
}

class OutputSurface {
    @JvmField var closeCompleter: Completer? = null
}

class SettableResult {
    @JvmField var completer: Completer? = null
}
