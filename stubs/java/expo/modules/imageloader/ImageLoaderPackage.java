// Stand-in for Expo's ImageLoaderPackage (expo.modules.imageloader), whose native module needs a device; the app only lists it.
package expo.modules.imageloader;

import org.unimodules.core.interfaces.Package;

public class ImageLoaderPackage implements Package {
}
