// Stand-in for Expo's LinearGradientPackage (expo.modules.lineargradient), whose native module needs a device; the app only lists it.
package expo.modules.lineargradient;

import org.unimodules.core.interfaces.Package;

public class LinearGradientPackage implements Package {
}
