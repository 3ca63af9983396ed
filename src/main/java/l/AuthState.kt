package l

import rentabex.verify.sdk.model.AuthResponse

/** Outcome of the login (AuthViewModel.authResult). */
sealed class AuthState

data class ErrorResult(val message: String?) : AuthState()

data class InitSuccessState(val response: AuthResponse?) : AuthState()
