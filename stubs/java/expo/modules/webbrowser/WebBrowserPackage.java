// Stand-in for Expo's WebBrowserPackage (expo.modules.webbrowser), whose native module needs a device; the app only lists it.
package expo.modules.webbrowser;

import org.unimodules.core.interfaces.Package;

public class WebBrowserPackage implements Package {
}
