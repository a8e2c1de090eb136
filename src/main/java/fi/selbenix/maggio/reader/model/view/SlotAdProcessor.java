/*
 * Decides after which spreads of an issue slot ads appear and inserts them into the issue's view
 * model. processAdSlot checks the preconditions, then runs performPageViews at once or, while the
 * ad manager is still downloading slot ads, registers a listener that runs it later.
 * performPageViews asks for one flight per eligible spread, hands all of them to
 * IssueViewModel.addSlotInfos in one call and then signals the completion listener. All work goes
 * through the single INSTANCE.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.SlotAdInfo;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class SlotAdProcessor {
    public static final SlotAdProcessor INSTANCE;

    private SlotAdProcessor() {
    }

    /**
     * The last spread and any spread whose last page forbids ads after it are skipped; every other
     * spread asks for the next flight for the slot, and a null flight leaves that gap empty.
     */
    final void performPageViews(IssueViewModel issue, String slotName, SlotAds slotAds, final CompletionListener completionListener)
    {
        List<SlotAdInfo> mutableList = new ArrayList<>();

        SpreadViewModel specificPageIssue = issue.getSpread(issue.spreadCount() - 1);
        SpreadViewModel[] spreads = issue.getSpreads();
        for (final SpreadViewModel spreadViewModel : spreads) {
            if (!spreadViewModel.noAdsAfter()) {
                // areEqual relies on equals, which SpreadViewModel does not override, so this
                // matches only the very object of the last spread.
                if (!Intrinsics.areEqual(spreadViewModel, specificPageIssue)) {
                    Log.debug(new Function0<String>() {
                        public final String invoke() {
                            return SlotAdProcessor.slotSpreadMessage(slotName, spreadViewModel);
                        }
                    });
                    SlotAdFlight slotAdFlight = slotAds.nextFlightForSlot(slotName);
                    if (slotAdFlight != null) {
                        Log.debug(new Function0<String>() {
                            public final String invoke() {
                                return SlotAdProcessor.flightMessage(slotAdFlight);
                            }
                        });
                        // The target index is one past the spread, placing the ad after it. With
                        // spreads indexed 0 to 3 and flights for the first three, infos 1, 2 and 3
                        // end up at positions 1, 3 and 5, alternating content and ad.
                        mutableList.add(new SlotAdInfo(slotAdFlight, spreadViewModel.getIndexInIssue() + 1));
                    }
                }
            }
        }
        issue.addSlotInfos(mutableList);
        completionListener.onComplete();
    }

    public static final void processAdSlot(AdManager adManager, IssueViewModel issue,
                                           CompletionListener completionListener) {
        Intrinsics.checkNotNullParameter(adManager, "adManager");
        Intrinsics.checkNotNullParameter(issue, "issue");
        Intrinsics.checkNotNullParameter(completionListener, "completionListener");
        // AdManager serves as listener registry and flight source as well, so one object fills all
        // three roles.
        processAdSlot(adManager, adManager, adManager, issue, completionListener);
    }

    public static final void processAdSlot(AdManager adManager, AdManagerListening adManagerListening,
                                           SlotAds slotAds, IssueViewModel issue,
                                           CompletionListener completionListener) {
        Intrinsics.checkNotNullParameter(adManager, "adManager");
        Intrinsics.checkNotNullParameter(adManagerListening, "adManagerListening");
        Intrinsics.checkNotNullParameter(slotAds, "slotAds");
        Intrinsics.checkNotNullParameter(issue, "issue");
        Intrinsics.checkNotNullParameter(completionListener, "completionListener");

        // With fewer than two spreads there is no spread before a final one, so processing ends
        // with only the completion call.
        if (issue.spreadCount() > 1) {
            String slotName = issue.getAdSlotName();
            if (slotName == null) {
                // Without a slot name there is nothing to request, yet the listener is still
                // called, as on every path that does no slot work.
                completionListener.onComplete();
                return;
            }
            // While downloading, the work moves to a slot listener and this call returns without
            // calling onComplete; that call then comes from performPageViews when the listener
            // runs.
            if (AdsPrivateApi.isDownloadingSlotAds(adManager)) {
                adManagerListening.addSlotListener(INSTANCE.slotListener(adManagerListening, issue,
                        slotName, slotAds, completionListener));
                return;
            }
            INSTANCE.performPageViews(issue, slotName, slotAds, completionListener);
            return;
        }

        Log.debug("Not enough pages for slot ads.");
        completionListener.onComplete();
    }

    private static final String flightMessage(SlotAdFlight slotAdFlight) {
        Intrinsics.checkNotNullParameter(slotAdFlight, "$it");
        return "Got flight: " + slotAdFlight;
    }

    private static final String slotSpreadMessage(String slotName, SpreadViewModel spreadViewModel) {
        Intrinsics.checkNotNullParameter(slotName, "$slotName");
        return "Calling pageViewDidOccur for slot '" + slotName + "', spread index: " +
                spreadViewModel.getIndexInIssue();
    }

    static {
        SlotAdProcessor slotAdProcessor = new SlotAdProcessor();
        INSTANCE = slotAdProcessor;
    }

    private final AdManager.SlotListener slotListener(AdManagerListening adManagerListening,
                                                      IssueViewModel issueViewModel,
                                                      String slotName, SlotAds slotAds,
                                                      CompletionListener completionListener) {
        // The manager drops the listener after calling it once.
        return () -> performPageViews(issueViewModel, slotName, slotAds, completionListener);
    }

    public interface CompletionListener {
        void onComplete();
    }
}
