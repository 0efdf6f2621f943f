// Stand-in for Expo's SplashScreenPackage (expo.modules.splashscreen), whose native module needs a device; the app only lists it.
package expo.modules.splashscreen;

import org.unimodules.core.interfaces.Package;

public class SplashScreenPackage implements Package {
}
