// Stand-in for Expo's unimodules core (org.unimodules.core), whose modules need a device; the app only lists packages.
package org.unimodules.core.interfaces;

public interface Package {
}
