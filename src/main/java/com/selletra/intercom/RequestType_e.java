package com.selletra.intercom;

public enum RequestType_e
{
    REQUEST_TYPE_PRELOGIN,           // Se ha realizado la petición de contraseña olvidada
    REQUEST_TYPE_ENABLE_NOTIFS,      // Se ha realizado una petición para habilitar o deshabilitar las notificaciones PUSH
    REQUEST_TYPE_PWD_CHANGE,         // Se ha realizado una petición para cambiar la contraseña
    REQUEST_TYPE_DOOR_CODES,         // Se ha realizado correctamente la petición de obtención de los códigos para abrir esclusas
    REQUEST_TYPE_PUSHKIT_TOKEN_SENT, // Se ha enviado el token PUSHKIT_TOKEN al servidor
    REQUEST_TYPE_PREVIEW,            // Se ha realizado una petición preview
    /**
     * Used for responses that match no request made by the app.
     */
    REQUEST_TYPE_UNKNOWN,            // La petición recibida no ha sido realizada por la aplicación; mensaje recibido por error o servidor externo
    /**
     * Not a real request type. It stays last, so its ordinal (7) equals the number of real types.
     */
    REQUEST_TYPE_MAX
}
