package fi.oblenex.service.core.channel;

import fi.oblenex.service.core.ResourceInfo;
import fi.oblenex.service.core.ResourceSession;

/**
 * The protocol side of a resource exchange: what the service answers to the resource's commands.
 */
public interface ResourceChannel {

    void onResourceConnected(ResourceInfo resource, String protocolVersion);

    ResourceSession onChallenge(byte[] challenge);

    ResourceSession onMaintenance(byte mode, byte[] data);

    void onProtocolComplete(byte[] resourceId, byte[] result);

    void onError(int errorCode, ResourceInfo resource);

    void onResourceDisconnected(ResourceInfo resource);
}
