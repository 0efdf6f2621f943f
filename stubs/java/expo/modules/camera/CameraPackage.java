// Stand-in for Expo's CameraPackage (expo.modules.camera), whose native module needs a device; the app only lists it.
package expo.modules.camera;

import org.unimodules.core.interfaces.Package;

public class CameraPackage implements Package {
}
