// Stand-in for Expo's ConstantsPackage (expo.modules.constants), whose native module needs a device; the app only lists it.
package expo.modules.constants;

import org.unimodules.core.interfaces.Package;

public class ConstantsPackage implements Package {
}
