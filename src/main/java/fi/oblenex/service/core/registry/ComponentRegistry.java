/*
 * The concrete locator that ComponentLocator creates once, holding the single NfcResourceChannel
 * it hands out.
 */
package fi.oblenex.service.core.registry;

import fi.oblenex.service.core.channel.NfcResourceChannel;
import fi.oblenex.service.core.channel.ResourceChannel;

public class ComponentRegistry extends ComponentLocator {

    private final ResourceChannel resourceChannel = new NfcResourceChannel();

    public ResourceChannel getResourceChannel() {
        return resourceChannel;
    }
}
