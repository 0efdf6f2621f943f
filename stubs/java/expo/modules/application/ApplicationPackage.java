// Stand-in for Expo's ApplicationPackage (expo.modules.application), whose native module needs a device; the app only lists it.
package expo.modules.application;

import org.unimodules.core.interfaces.Package;

public class ApplicationPackage implements Package {
}
