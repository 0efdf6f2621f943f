// Stand-in for Expo's KeepAwakePackage (expo.modules.keepawake), whose native module needs a device; the app only lists it.
package expo.modules.keepawake;

import org.unimodules.core.interfaces.Package;

public class KeepAwakePackage implements Package {
}
