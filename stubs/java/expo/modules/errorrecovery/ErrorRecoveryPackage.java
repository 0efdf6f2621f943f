// Stand-in for Expo's ErrorRecoveryPackage (expo.modules.errorrecovery), whose native module needs a device; the app only lists it.
package expo.modules.errorrecovery;

import org.unimodules.core.interfaces.Package;

public class ErrorRecoveryPackage implements Package {
}
