// Stand-in for Expo's PermissionsPackage (expo.modules.permissions), whose native module needs a device; the app only lists it.
package expo.modules.permissions;

import org.unimodules.core.interfaces.Package;

public class PermissionsPackage implements Package {
}
