package fi.oblenex.service.core.registry;

/**
 * Hands out the service's shared components.
 */
public class ComponentLocator {

    private static final ComponentLocator instance = new ComponentRegistry();

    public static ComponentLocator getInstance() {
        return instance;
    }
}
