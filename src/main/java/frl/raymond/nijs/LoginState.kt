package frl.raymond.nijs

/**
 * The small state machine that drives the login. Exactly one of these three
 * holds at any moment.
 */
sealed interface LoginState {
    /** Nothing in flight. */
    data object Idle : LoginState

    /** Waiting for the login to be approved. */
    data object Waiting : LoginState

    /** A failure with a message to show. */
    data class Failed(val message: String) : LoginState
}
