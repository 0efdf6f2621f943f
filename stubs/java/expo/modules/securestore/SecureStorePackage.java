// Stand-in for Expo's SecureStorePackage (expo.modules.securestore), whose native module needs a device; the app only lists it.
package expo.modules.securestore;

import org.unimodules.core.interfaces.Package;

public class SecureStorePackage implements Package {
}
