// Stand-in for Expo's LocationPackage (expo.modules.location), whose native module needs a device; the app only lists it.
package expo.modules.location;

import org.unimodules.core.interfaces.Package;

public class LocationPackage implements Package {
}
