// Stand-in for Expo's FontLoaderPackage (expo.modules.font), whose native module needs a device; the app only lists it.
package expo.modules.font;

import org.unimodules.core.interfaces.Package;

public class FontLoaderPackage implements Package {
}
