// Stand-in for Expo's BarCodeScannerPackage (expo.modules.barcodescanner), whose native module needs a device; the app only lists it.
package expo.modules.barcodescanner;

import org.unimodules.core.interfaces.Package;

public class BarCodeScannerPackage implements Package {
}
