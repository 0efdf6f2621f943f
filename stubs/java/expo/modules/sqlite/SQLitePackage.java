// Stand-in for Expo's SQLitePackage (expo.modules.sqlite), whose native module needs a device; the app only lists it.
package expo.modules.sqlite;

import org.unimodules.core.interfaces.Package;

public class SQLitePackage implements Package {
}
