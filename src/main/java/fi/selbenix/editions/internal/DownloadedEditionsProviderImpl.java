/*
 * Lists the downloaded editions that are ready for presentation. It reads the on-disk edition map,
 * keeps only entries whose data reports readiness, and turns each into a DownloadedEdition holding
 * an id and a download date. Each call reads the provider again, and nothing is cached here.
 */
package fi.selbenix.editions.internal;

import fi.selbenix.editions.DownloadedEdition;
import fi.selbenix.editions.DownloadedEditionsProvider;
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadedEditionsProviderImpl implements DownloadedEditionsProvider {

    private final OnDiskEditionsProvider onDiskEditionsProvider;

    public DownloadedEditionsProviderImpl(OnDiskEditionsProvider onDiskEditionsProvider) {
        Intrinsics.checkNotNullParameter(onDiskEditionsProvider, "onDiskEditionsProvider");
        this.onDiskEditionsProvider = onDiskEditionsProvider;
    }

    @Override
    public List<DownloadedEdition> downloadedEditions() {
        // The map keys are not used. The id comes from each OnDiskData value, so the result
        // follows the map's iteration order.
        Map<UUID, OnDiskEditionsProvider.OnDiskData> onDiskEditions = onDiskEditionsProvider.getOnDiskEditions();
        List<OnDiskEditionsProvider.OnDiskData> arrayList = new ArrayList<>(onDiskEditions.size());
        for (Map.Entry<UUID, OnDiskEditionsProvider.OnDiskData> entry : onDiskEditions.entrySet()) {
            arrayList.add(entry.getValue());
        }
        List<OnDiskEditionsProvider.OnDiskData> arrayList2 = new ArrayList<>();
        for (OnDiskEditionsProvider.OnDiskData obj : arrayList) {
            if (obj.isReadyToBePreparedForPresentation()) {
                arrayList2.add(obj);
            }
        }
        List<DownloadedEdition> arrayList3 = new ArrayList<>(arrayList2.size());
        for (OnDiskEditionsProvider.OnDiskData onDiskData : arrayList2) {
            UUID editionId = onDiskData.getEditionId();
            Date downloadDate = onDiskData.getDownloadDate();
            // A missing download date falls back to the current time at the moment of the call.
            // Such editions therefore look freshly downloaded, and their date changes from one
            // call to the next.
            if (downloadDate == null) {
                downloadDate = new Date();
            }
            arrayList3.add(new DownloadedEdition(editionId, downloadDate));
        }
        return arrayList3;
    }
}
