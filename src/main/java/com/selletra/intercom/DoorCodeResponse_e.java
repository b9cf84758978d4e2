/*
 * Two outcomes of asking the server for door codes.
 */
package com.selletra.intercom;

/**
 * Outcome of a door code request.
 */
enum DoorCodeResponse_e
{
  DOOR_CODE_RESPONSE_OK,   // Códigos de puerta obtenidos
  DOOR_CODE_RESPONSE_KO    // Error al obtener los códigos de puerta
}
