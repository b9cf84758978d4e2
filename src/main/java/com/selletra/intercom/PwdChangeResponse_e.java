package com.selletra.intercom;

/**
 * Result of a password change; there is no pending state.
 */
enum PwdChangeResponse_e
{
  PWD_CHANGE_RESPONSE_OK,   // Cambio de contraseña OK
  PWD_CHANGE_RESPONSE_KO    // Cambio de contraseña KO
}
