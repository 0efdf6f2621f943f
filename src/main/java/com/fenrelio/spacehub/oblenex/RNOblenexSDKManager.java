/*
 * Bridges JavaScript calls to one OblenexService instance obtained in initAndroid, and turns each
 * asynchronous SDK result into a single call of the JavaScript callback. refreshResourcesAndroid
 * caches the fetched resource list, and accessResource finds its target in that cache by the hex
 * id that convertResourceToJSON exposes, so a refresh must come before any access. accessResource
 * registers a temporary scan listener plus an 8-second timeout on the main looper. The shared
 * resourceNotFound field marks that request as in flight and is cleared by the found, lost, error
 * and timeout paths. Resources reported by the background scan started in startBackgroundScan are
 * forwarded to JavaScript as RESOURCE_UPDATED events.
 */
package com.fenrelio.spacehub.oblenex;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import fi.oblenex.service.OblenexException;
import fi.oblenex.service.OblenexResource;
import fi.oblenex.service.OblenexService;
import fi.oblenex.service.OblenexUser;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * React Native module wrapping OblenexService. Every callback follows the node style: error
 * first, result second. The module also registers itself as the background scan callback in
 * startBackgroundScan.
 */
public class RNOblenexSDKManager extends ReactContextBaseJavaModule implements OblenexService.BackgroundScanCallback {
  /**
   * Kept so the module can obtain the service instance and reach the JavaScript event emitter in
   * sendEvent.
   */
  private final ReactApplicationContext mContext;
  private OblenexService oblenexService;
  /**
   * Event name under which sendEvent emits every resource the background scan reports as found or
   * lost.
   */
  private static final String RESOURCE_UPDATED = "RESOURCE_UPDATED";
  /**
   * Holds the last successfully fetched list and is replaced whole on each refresh; while it is
   * still empty, accessResource reports that it cannot find any id.
   */
  private List<OblenexResource> resources = new ArrayList<>();
  /**
   * Pending timeout of the current accessResource request; while it is non-null, a second request
   * is rejected, so it acts as a one-request lock.
   */
  private Runnable resourceNotFound = null;
  /**
   * Counts delayed retries of startBackgroundScan after failures; it is reset to zero on success
   * and after the final failure is reported.
   */
  private int scanRetryCount = 0;

  public RNOblenexSDKManager(@Nonnull ReactApplicationContext reactContext) {
    super(reactContext);
    this.mContext = reactContext;
  }

  @ReactMethod
  public void initAndroid(Callback errorCallback) {
    try {
      // Every other method uses oblenexService, so this call has to succeed before any of them.
      oblenexService = OblenexService.getInstance(mContext, "License file placeholder");
    } catch (OblenexException e) {
      // On failure only the message is passed, in the error slot; on success the error slot is
      // null and the result is true.
      errorCallback.invoke(e.getMessage());
      return;
    }
    errorCallback.invoke(null, true);
  }

  @ReactMethod
  public void isConnected(Callback errorCallback) {
    errorCallback.invoke(null, oblenexService.isConnected());
  }

  @ReactMethod
  public void authenticate(String email, String password, final Callback errorCallback) {
    try {
      oblenexService.connect("https://api.oblenex.io/api", email, password, new OblenexService.ResultCallback() {
        @Override
        public void onSuccess() {
          errorCallback.invoke(null, true);
        }

        @Override
        public void onError(int errorCode) {
          // A rejected login is reported as the result false, not as an error, so the error slot
          // carries only exceptions that connect throws synchronously.
          errorCallback.invoke(null, false);
        }
      });

    } catch (OblenexException e) {
      errorCallback.invoke(e.getMessage());
    }
  }

  @ReactMethod
  public void logout(final Callback errorCallback) {
    try {
      this.oblenexService.disconnect(new OblenexService.ResultCallback() {
        @Override
        public void onSuccess() {
          try {
            // Stopping the scan after disconnect is best effort: if it throws, the exception is
            // only printed and JavaScript still receives true.
            oblenexService.stopBackgroundScan();
          } catch (OblenexException e) {
            e.printStackTrace();
          }
          errorCallback.invoke(null, true);
        }

        @Override
        public void onError(int errorCode) {
          errorCallback.invoke(null, false);
        }
      });
    } catch (OblenexException e) {
      errorCallback.invoke(e.getMessage());
    }
  }

  @ReactMethod
  public void getCurrentOblenexUser(final Callback errorCallback) {
    try {
      oblenexService.getOblenexUser(new OblenexService.OblenexUserCallback() {
        @Override
        public void onSuccess(OblenexUser user) {
          // Flattens the user into a map with eight string keys; any getter returning null becomes
          // a null value under that key.
          WritableMap userResult = new WritableNativeMap();
          userResult.putString("city", user.getCity());
          userResult.putString("country", user.getCountry());
          userResult.putString("email", user.getEmail());
          userResult.putString("firstName", user.getFirstName());
          userResult.putString("lastName", user.getLastName());
          userResult.putString("phoneNumber", user.getPhoneNumber());
          userResult.putString("streetAddress", user.getStreetAddress());
          userResult.putString("zipCode", user.getZipCode());

          errorCallback.invoke(null, userResult);
        }

        @Override
        public void onError(int errorCode) {
          errorCallback.invoke("Something went wrong", null);
        }
      });
    } catch (OblenexException e) {
      errorCallback.invoke(e.getMessage());
    }
  }

  @ReactMethod
  public void updateCurrentOblenexUser(final ReadableMap rawUser, final Callback errorCallback) {
    try {
      // Read-modify-write: fetch the current user, overwrite its eight fields from rawUser, then
      // send the whole object back, so fields without a setter call here keep their server values.
      oblenexService.getOblenexUser(new OblenexService.OblenexUserCallback() {
        @Override
        public void onSuccess(OblenexUser user) {
          try {
            user.setCity(rawUser.getString("city"));
            user.setCountry(rawUser.getString("country"));
            user.setEmail(rawUser.getString("email"));
            user.setFirstName(rawUser.getString("firstName"));
            user.setLastName(rawUser.getString("lastName"));
            user.setPhoneNumber(rawUser.getString("phoneNumber"));
            user.setStreetAddress(rawUser.getString("streetAddress"));
            user.setZipCode(rawUser.getString("zipCode"));

            oblenexService.updateOblenexUser(user, new OblenexService.OblenexUserCallback() {
              @Override
              public void onSuccess(OblenexUser updatedUser) {
                errorCallback.invoke(null, true);
              }

              @Override
              public void onError(int errorCode) {
                errorCallback.invoke("Something went wrong", null);
              }
            });
          } catch (OblenexException e) {
            // Catches an exception thrown synchronously by updateOblenexUser inside the first
            // callback; the outer catch only covers getOblenexUser itself.
            errorCallback.invoke(e.getMessage(), null);
          }
        }

        @Override
        public void onError(int errorCode) {
          errorCallback.invoke("Something went wrong", null);
        }
      });
    } catch (OblenexException e) {
      errorCallback.invoke(e.getMessage(), null);
    }
  }

  @ReactMethod
  public void refreshResourcesAndroid(final Boolean refresh, final Callback errorCallback) {
    try {
      oblenexService.getOblenexResourceList(refresh, new OblenexService.OblenexResourceListCallback() {
        @Override
        public void onSuccess(List<OblenexResource> assetList) {
          // Copies into a new list so the cache is not the SDK's list object; on error this line
          // is never reached and the previous cache stays.
          resources = new ArrayList<>(assetList);
          WritableArray resourceArray = new WritableNativeArray();

          for(OblenexResource resource: assetList) {
            resourceArray.pushMap(convertResourceToJSON(resource));
          }

          errorCallback.invoke(null, resourceArray);
        }

        @Override
        public void onError(int errorCode) {
          errorCallback.invoke("Something went wrong when refreshing the resources");
        }
      });
    } catch (OblenexException e) {
      errorCallback.invoke(e.getMessage());
    }
  }


  /**
   * Passing the resourceId only to the native function so that it can loop through the resources
   * so that the returned OblenexResource will be available on the native level for accessing.
   *
   * Usage: pass the hex "id" of a resource as returned to JS
   */
  @ReactMethod
  public void accessResource(final String resourceId, final Callback errorCallback) {
    // Rejects while an earlier request's timeout is still pending, because resourceNotFound is a
    // single shared slot.
    if (resourceNotFound != null) {
      errorCallback.invoke("ANOTHER_REQUEST_ONGOING");
      return;
    }
    // The timeout is posted on the main looper, and the listener cancels it through this same
    // handler, so removeCallbacks targets the queue that holds it.
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    OblenexResource targetResource = null;
    // Compares the hex of each cached id with the one from JavaScript, e.g. bytes 0x0A 0xFF give
    // "0AFF"; the loop does not stop early, so the last match wins.
    for (OblenexResource resource : resources) {
      if (bytesToHex(resource.getResourceId()).equals(resourceId)) {
        targetResource = resource;
      }
    }

    if (targetResource == null) {
      errorCallback.invoke("Cannot find the resource");
      return;
    }

    // Final variable is needed to use the resource inside the listener.
    final OblenexResource finalTargetResource = targetResource;

    // we are creating the background scan listener
    // we start by registering the backgroundScanCallback
    // once we found our desired resource we will call accessResource on it
    // and stop the timer.
    // if we dont find the desired resource, we will unregister the scan listener
    // after 8 seconds
    // along with errorCallback to our JS side.
    final OblenexService.BackgroundScanCallback backgroundScan = new OblenexService.BackgroundScanCallback() {

      @Override
      public void onResourceFound(final OblenexResource resource) {
        // Scan hits are matched to the target by MAC address, not by resource id; other resources
        // reaching this listener are ignored.
        if (finalTargetResource.getMacAddress().equals(resource.getMacAddress())) {
          try {
            // Unregistering first stops later sightings of the same device from starting a second
            // access attempt.
            oblenexService.unregisterBackgroundScanCallback(this);
          } catch (OblenexException e) {
            Log.e("Oblenex", "Exception while stopping background scan: " + e.getMessage());
          }
          if (resourceNotFound != null) {
            mainHandler.removeCallbacks(resourceNotFound);
          }
          // The lock is released here, before the access result arrives, so a new accessResource
          // call can start while this access is still pending.
          resourceNotFound = null;
          try {
            oblenexService.accessResource(resource, new OblenexService.BLEResourceCallback() {
              @Override
              public void onSelectResource(List<OblenexResource> resources, OblenexService.SelectResourceCallback selectResourceCallback) {
                errorCallback.invoke("There are more than 1 resource that can be found");
              }

              @Override
              public void onResourceNotFound(OblenexResource targetResource) {
                errorCallback.invoke("Cannot find this resource");
              }

              @Override
              public void onAccessGranted(OblenexResource targetResource) {
                errorCallback.invoke(null, "ACCESS_GRANTED");
              }

              @Override
              public void onAccessDenied(OblenexResource targetResource, int errorCode) {
                // A denial is delivered in the result slot as "ACCESS_DENIED", not as an error, so
                // JavaScript must check the result string.
                errorCallback.invoke(null, "ACCESS_DENIED");
              }

              @Override
              public void onError(OblenexResource targetResource, int errorCode) {
                errorCallback.invoke("Something went wrong when trying to access resource");
              }
            });
          } catch (OblenexException e) {
            Log.e("Oblenex", e.getMessage(), e);
            errorCallback.invoke(e.getMessage());
          }
        }
      }

      @Override
      public void onResourceLost(final OblenexResource resource) {
        // Only the target going out of range ends the request; the timeout is cancelled.
        if (!finalTargetResource.getMacAddress().equals(resource.getMacAddress())) {
          return;
        }
        // The error is sent before cleanup; the timeout is then cancelled so errorCallback is not
        // invoked a second time by it.
        errorCallback.invoke("RESOURCE_LOST");
        if (resourceNotFound != null) {
          mainHandler.removeCallbacks(resourceNotFound);
        }
        resourceNotFound = null;
        try {
          oblenexService.unregisterBackgroundScanCallback(this);
        } catch (OblenexException e) {
          Log.e("OblenexService", "Failed to unregister background scan listener");
        }
      }

      @Override
      public void onError(int errorCode) {
        errorCallback.invoke("Something went wrong when trying to access resource");
        if (resourceNotFound != null) {
          mainHandler.removeCallbacks(resourceNotFound);
        }
        resourceNotFound = null;
        try {
          oblenexService.unregisterBackgroundScanCallback(this);
        } catch (OblenexException e) {
          Log.e("OblenexService", "Failed to unregister background scan listener");
        }
      }
    };

    // Registration happens before the timeout is created; if it throws, the method returns while
    // resourceNotFound is still null, so the lock stays free.
    try {
      oblenexService.registerBackgroundScanCallback(backgroundScan);
    } catch (OblenexException e) {
      // The location error is recognised only by this substring of the exception message; every
      // other failure gets the generic text.
      if (e.getMessage().contains("Device does not have Location service enabled")) {
        errorCallback.invoke("Location service not enabled");
      } else {
        errorCallback.invoke("Something went wrong when trying to access resource");
        Log.e("Oblenex", "Something went wrong when trying to access resource");
      }
      return;
    }

    // When the timeout fires, the listener is removed and the lock released before the error is
    // reported.
    resourceNotFound = new Runnable() {
      @Override
      public void run() {
        try {
          oblenexService.unregisterBackgroundScanCallback(backgroundScan);
        } catch (OblenexException e) {
          Log.e("Oblenex", "Exception while stopping background scan: " + e.getMessage());
        }
        resourceNotFound = null;
        errorCallback.invoke("Cannot find this resource");
      }
    };
    mainHandler.postDelayed(resourceNotFound, 8000);
  }

  @ReactMethod
  public void scanForNearbyResourcesAndroid(final Callback errorCallback) {
    try {
      // One-shot scan: the candidate list arrives through onSelectResource and is returned to
      // JavaScript; selectResourceCallback is never called here.
      oblenexService.scanForResource(new OblenexService.BLEResourceCallback() {
        @Override
        public void onSelectResource(List<OblenexResource> resources, OblenexService.SelectResourceCallback selectResourceCallback) {
          WritableArray resourcesRes = new WritableNativeArray();
          for (OblenexResource resource : resources) {
            resourcesRes.pushMap(convertResourceToJSON(resource));
          }

          errorCallback.invoke(null, resourcesRes);
        }

        @Override
        public void onResourceNotFound(OblenexResource targetResource) {
          // Finding nothing is a success with an empty array, not an error.
          errorCallback.invoke(null, new WritableNativeArray());
        }

        @Override
        public void onAccessGranted(OblenexResource targetResource) {
          // Access outcomes are not expected from a plain scan, so they are only logged and the
          // callback is not invoked.
          Log.d("RNOblenexSDKManager", "Unexpected event: on access granted");
        }

        @Override
        public void onAccessDenied(OblenexResource targetResource, int errorCode) {
          Log.d("RNOblenexSDKManager", "Unexpected event: on access denied");
        }

        @Override
        public void onError(final OblenexResource targetResource, int errorCode) {
          errorCallback.invoke("Something went wrong when trying to scan for nearby resources");
        }
      });
    } catch (OblenexException e) {
      errorCallback.invoke(e.getMessage());
    }
  }

  @ReactMethod
  public void startBackgroundScan(final Callback errorCallback) {
    // When the service is not connected, nothing runs and errorCallback is never invoked.
    if (oblenexService.isConnected()) {
      try {
        // A running scan is stopped first, so calling this again restarts the scan with this
        // module as its callback.
        if (oblenexService.isBackgroundScanActive()) {
          oblenexService.stopBackgroundScan();
        }
        oblenexService.startBackgroundScan(RNOblenexSDKManager.this);
        scanRetryCount = 0;
        errorCallback.invoke(null, "STARTED");
      } catch (OblenexException e) {
        e.printStackTrace();
        // new Handler() binds to the calling thread's looper, so the retry runs on that thread
        // after 10 seconds.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
          @Override
          public void run() {
            // Trace: the first failure posts a retry; the counter reaches 1 to 4 on the next four
            // runs, each calling again; after the fifth failed attempt it reaches 5, so the error
            // goes out about 50 seconds after the first failure.
            scanRetryCount += 1;
            if (scanRetryCount < 5) {
              startBackgroundScan(errorCallback);
            } else {
              // Reports the message of the exception from the most recent failed attempt, the one
              // that posted this runnable.
              errorCallback.invoke(e.getMessage());
              scanRetryCount = 0;
            }
          }
        }, 10000);
      }
    }
  }

  private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
  /**
   * Converts each byte to two uppercase hex digits, high nibble first; this form is both the "id"
   * sent to JavaScript and the key accessResource matches on.
   */
  private static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      // Masking keeps the value in 0 to 255: byte -1 becomes 255 and gives "FF" rather than an
      // out-of-range index.
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_ARRAY[v >>> 4];
      hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
    }
    return new String(hexChars);
  }

  private WritableMap convertResourceToJSON(OblenexResource resource) {
    WritableMap map = new WritableNativeMap();
    // Ids are sent as hex strings so JavaScript can pass them back unchanged to accessResource.
    map.putString("id", bytesToHex(resource.getResourceId()));
    map.putString("address", resource.getAddress());
    map.putString("resourceDescription", resource.getDescription());
    map.putInt("rssi", resource.getRSSI());
    return map;
  }

  /**
   * We implement the background scan callback here to listen for resources
   * being found.
   */
  @Override
  public void onResourceFound(OblenexResource resource) {
    // Found and lost both emit RESOURCE_UPDATED with the same map, so the payload itself carries
    // no found or lost flag.
    sendEvent(mContext, resource);
  }

  @Override
  public void onResourceLost(OblenexResource resource) {
    sendEvent(mContext, resource);
  }

  @Override
  public void onError(int errorCode) {

  }

  private void sendEvent(ReactContext reactContext, OblenexResource resource) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(RESOURCE_UPDATED, convertResourceToJSON(resource));
  }

  @Nonnull
  @Override
  public String getName() {
    // JavaScript looks the module up under this exact string.
    return "RNOblenexSDKManager";
  }

}
