package ru.bridelio.flowchat.transport.ble

/** Nearby profile visibility for mesh sharing. */
object NearbyProfileVisibility {
    const val VISIBLE = "VISIBLE"
    const val HIDDEN = "HIDDEN"
}
