/*
 * Resends maintenance data the server has not yet received, whenever this receiver gets a
 * broadcast while a network is connected. onReceive runs six passes that read pending items from
 * the Database: pin entries, black list deliveries, new resource installations, delivered and
 * failed pin notices, and reservation updates. For each item a pass posts a delayed send through
 * AppState onto the "ServerHandler" handler. Delays grow with list position, so sends go out
 * seconds apart, and the passes themselves only schedule work and return at once.
 */
package fi.oblenex.service.server.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import fi.oblenex.service.common.Util;
import fi.oblenex.service.core.session.AppState;
import fi.oblenex.service.data.BlackListEntry;
import fi.oblenex.service.data.Database;
import fi.oblenex.service.data.NewResource;
import fi.oblenex.service.data.PinDelivery;
import fi.oblenex.service.data.PinEntry;
import fi.oblenex.service.data.Reservation;

import java.util.Date;
import java.util.List;

public class SendUndeliveredMaintenanceData extends BroadcastReceiver {

    /**
     * The one-line wrappers below map each kind of pending item to its AppState send call; the two
     * pin delivery notices differ only in the endpoint name passed.
     */
    private static void resendPinEntry(PinEntry pinEntry) {
        AppState.sendPinEntry(pinEntry);
    }

    private static void sendNewResourceInstallation(NewResource deliveryEntry) {
        AppState.sendNewResourceInstallation(deliveryEntry);
    }

    private static void sendPinDelivered(PinDelivery deliveredPin) {
        AppState.sendPinDeliveryStatus(deliveredPin, "PIN_DELIVERED_ENDPOINT");
    }

    private static void sendPinDeliveryFailed(PinDelivery failedDelivery) {
        AppState.sendPinDeliveryStatus(failedDelivery, "PIN_DELIVERY_FAILED_ENDPOINT");
    }

    private static void sendBlackListEntry(BlackListEntry blackListEntry) {
        AppState.sendBlackListDeliveryStatus(blackListEntry);
    }

    private static void sendResourceUpdate(Reservation resourceUpdate) {
        AppState.sendResourceUpdate(resourceUpdate.getId());
    }

    private static void releaseResourceReservation(Reservation resourceUpdate) {
        AppState.releaseResourceReservation(resourceUpdate.getId());
    }

    /**
     * For each reservation, resends at most the first eligible pin entry: one that is
     * NOT_DELIVERED, or one in "SCHEDULED_TO_SEND_TO_SERVER" for over 15 s. Other statuses keep
     * timeSinceScheduled at 0 and are skipped.
     */
    public void retryPinEntries() {
        Database database = Database.getInstance(Util.getContext());
        List<Reservation> reservations = database.getReservations();

        if (reservations != null && reservations.size() > 0) {
            for (int i = 0; i < reservations.size(); i++) {
                List<PinEntry> pinEntries = database.getPinEntries(reservations.get(i).getResourceId());
                if (pinEntries != null && pinEntries.size() > 0) {
                    long currentTime = new Date().getTime();
                    for (final PinEntry pinEntry : pinEntries) {
                        // Fetched for every entry but used only for the one entry that gets
                        // resent.
                        Handler h = Util.getNamedHandler("ServerHandler");

                        long timeSinceScheduled = 0;
                        if (pinEntry.getStatus().equals("SCHEDULED_TO_SEND_TO_SERVER")) {
                            timeSinceScheduled = currentTime - pinEntry.getTimestamp();
                        }

                        if (pinEntry.getStatus().equals("NOT_DELIVERED") || timeSinceScheduled > 15 * 1000) {
                            // Status and timestamp are reset before the send is posted, so a
                            // second broadcast within 15 s skips this entry instead of queueing a
                            // duplicate.
                            database.updatePinEntryStatus(pinEntry, "SCHEDULED_TO_SEND_TO_SERVER", "NO_STATUS_CODE", new Date().getTime());
                            h.postDelayed(()-> {
                                resendPinEntry(pinEntry);
                            }, 1000);
                            // resend one pin entry at a time for each user
                            break;
                        }
                    }
                }
            }
        }
    }

    public void retryFailedPinDeliveries() {
        Database database = Database.getInstance(Util.getContext());
        List<Reservation> reservations = database.getReservations();

        if (reservations != null && reservations.size() > 0) {
            for (int i = 0; i < reservations.size(); i++) {
                List<PinDelivery> failedPinDeliveries = database.getFailedPinDeliveries(reservations.get(i).getResourceId());
                if (failedPinDeliveries != null && failedPinDeliveries.size() > 0) {
                    // index restarts at 0 for each reservation, so the first failed notice of
                    // every reservation is posted at the same 2 s delay. Within one reservation
                    // they go at 2 s, 7 s, 12 s and so on.
                    int index = 0;
                    for (final PinDelivery failedPinDelivery : failedPinDeliveries) {
                        Handler h = Util.getNamedHandler("ServerHandler");
                        int finalIndex = index;
                        h.postDelayed(()-> {
                            sendPinDeliveryFailed(failedPinDelivery);
                        }, (finalIndex * 5 * 1000) + 2 * 1000);
                        ++index;
                    }
                }
            }
        }
    }

    public void retryDeliveredPinNotices() {
        Database database = Database.getInstance(Util.getContext());
        List<Reservation> reservations = database.getReservations();

        if (reservations != null && reservations.size() > 0) {
            for (int i = 0; i < reservations.size(); i++) {
                List<PinDelivery> deliveredPins = database.getDeliveredPins(reservations.get(i).getResourceId());
                if (deliveredPins != null && deliveredPins.size() > 0) {
                    // Same 5 s spacing as the failed notices but starting at 1 s, so each
                    // delivered notice goes out one second before the failed notice at the same
                    // position.
                    int index = 0;
                    for (final PinDelivery deliveredPin : deliveredPins) {
                        Handler h = Util.getNamedHandler("ServerHandler");
                        int finalIndex = index;
                        h.postDelayed(()-> {
                            sendPinDelivered(deliveredPin);
                        }, (finalIndex * 5 * 1000) + 1 * 1000);
                        ++index;
                    }
                }
            }
        }
    }

    public void retryResourceUpdates() {
        List<Reservation> updates = Database.getInstance(Util.getContext())
                .getUndeliveredReservationUpdates();

        if (updates != null && updates.size() > 0) {
            // This list is global rather than per reservation, so the 6 s spacing runs across all
            // updates; the third update is posted at 2 × 6 + 1 = 13 s.
            int index = 0;
            for (final Reservation update : updates) {
                Handler h = Util.getNamedHandler("ServerHandler");
                // Updates marked as an undelivered release go to releaseResourceReservation; every
                // other status is resent as a plain resource update by reservation id.
                if (update.getUpdateStatus().equals("UNDELIVERED_RELEASING_RESOURCE_RESERVATION_UPDATE")) {
                    int finalIndex = index;
                    h.postDelayed(() -> {
                        releaseResourceReservation(update);
                    }, (finalIndex * 6 * 1000) + 1 * 1000);
                } else {
                    int finalIndex = index;
                    h.postDelayed(() -> {
                        sendResourceUpdate(update);
                    }, (finalIndex * 6 * 1000) + 1 * 1000);
                }
                ++index;
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The broadcast may start the process, so the context the retries read is set first.
        Util.setContext(context);
        // With no connected network nothing is scheduled, and items stay pending until the next
        // broadcast.
        if (isNetworkAvailable(context)) {
            // Each pass only posts delayed work, so this order fixes when items are scheduled, not
            // when they complete; sends from different passes interleave by their delays.
            retryPinEntries();

            sendBlackListDeliveries();

            sendNewResourceInstallations();

            retryDeliveredPinNotices();

            retryFailedPinDeliveries();

            retryResourceUpdates();
        }
    }

    public void sendBlackListDeliveries() {
        Database database = Database.getInstance(Util.getContext());
        List<Reservation> reservations = database.getReservations();

        if (reservations != null && reservations.size() > 0) {
            for (int i = 0; i < reservations.size(); i++) {
                List<BlackListEntry> blackListEntries = database.getBlackListDeliveries(reservations.get(i).getResourceId());
                if (blackListEntries != null && blackListEntries.size() > 0) {
                    // Entries within one reservation are spaced 4 s apart starting at 1 s, so
                    // three entries go at 1 s, 5 s and 9 s.
                    int index = 0;
                    for (final BlackListEntry blackListEntry : blackListEntries) {
                        Handler h = Util.getNamedHandler("ServerHandler");
                        int finalIndex = index;
                        h.postDelayed(()-> {
                            sendBlackListEntry(blackListEntry);
                        }, (finalIndex * 4 * 1000) + 1 * 1000);
                        ++index;
                    }
                }
            }
        }
    }

    public void sendNewResourceInstallations() {
        Database database = Database.getInstance(Util.getContext());
        List<Reservation> reservations = database.getReservations();

        if (reservations != null && reservations.size() > 0) {
            for (int i = 0; i < reservations.size(); i++) {
                List<NewResource> deliveryEntries = database.getUndeliveredInstallations(reservations.get(i).getResourceId());
                if (deliveryEntries != null && deliveryEntries.size() > 0) {
                    // Spaced 6 s apart from 1 s per reservation; like the black list and
                    // delivered-pin passes it starts at 1 s, so their first items are posted
                    // together.
                    int index = 0;
                    for (final NewResource deliveryEntry : deliveryEntries) {
                        Handler h = Util.getNamedHandler("ServerHandler");
                        int finalIndex = index;
                        h.postDelayed(()-> {
                            sendNewResourceInstallation(deliveryEntry);
                        }, (finalIndex * 6 * 1000) + 1 * 1000);
                        ++index;
                    }
                }
            }
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as
     * unavailable, and a network that exists but is not connected counts the same.
     */
    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
