/*
 * A ServerClient with no additions; all of its behavior is inherited.
 */
package fi.oblenex.service.server.communication;

public class ReservationClient extends ServerClient {
}
