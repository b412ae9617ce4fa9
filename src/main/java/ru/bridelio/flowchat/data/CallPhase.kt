package ru.bridelio.flowchat.data

/** Where a 1:1 call stands, from ringing to its end. */
enum class CallPhase {
    /** An invite came in and rings here. */
    Incoming,

    /** Our invite rings at the peer. */
    OutgoingRinging,

    /** Accepted; offer, answer and ICE are being exchanged. */
    Connecting,

    /** Media flows. */
    Active,

    /** Over; the overlay shows it until the state clears. */
    Ended,
}
