package com.selletra.intercom;

/**
 * Outcomes of the forgotten-password prelogin request.
 */
enum PreloginResponse_e
{
  PRELOGIN_RESPONSE_USER_OK_MAIL_KO,   // El username es válido, pero la dirección de mail asociada no coincide
  PRELOGIN_RESPONSE_USER_OK_MAIL_OK,   // El username es válido y lo está la dirección a la que se envía el mail de recuperación de contraseña
  PRELOGIN_RESPONSE_USER_KO            // Username incorrecto
}
