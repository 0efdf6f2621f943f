// Stand-in for Expo's HapticsPackage (expo.modules.haptics), whose native module needs a device; the app only lists it.
package expo.modules.haptics;

import org.unimodules.core.interfaces.Package;

public class HapticsPackage implements Package {
}
