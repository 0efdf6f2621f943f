// Stand-in for Expo's FileSystemPackage (expo.modules.filesystem), whose native module needs a device; the app only lists it.
package expo.modules.filesystem;

import org.unimodules.core.interfaces.Package;

public class FileSystemPackage implements Package {
}
