/*
 * Holds the Gson-populated configuration for HTTP analytics: request templates per event name,
 * bound parameters, external values, and a list that maps privacy-policy consent keys to the
 * attribute names needing that consent. The two consent helpers derive their answers from that
 * list on every call and treat a missing list as empty. HttpEventLogger uses them to strip
 * attributes whose consent is absent.
 */
package fi.selbenix.common.analytics.http;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

/**
 * Model class for HTTP analytics configuration.
 */
public final class HttpAnalyticsConfiguration {
    @SerializedName("attributes_requiring_privacy_policy_consent_keys")
    private ConsentKeyAttributes[] attributesRequiringPrivacyPolicyConsentKeys;
    @SerializedName("bound_parameters")
    private BoundParameter[] boundParameters;
    /**
     * Keyed by event name; Gson fills it from the JSON field "events" because it has no explicit
     * name. Each entry holds the requests sent for that event.
     */
    private HashMap<String, HttpAnalyticsEvent[]> events;
    @SerializedName("external")
    private Map<String, ? extends Map<String, ? extends Object>> external;

    /**
     * Returns all of the attributes listed in {@link #attributesRequiringPrivacyPolicyConsentKeys} for the passed-in {@code consentKey}
     */
    public List<String> attributesForConsentKey(String consentKey) {
        // Unknown keys and a missing consent list both give an empty list, never null, so callers
        // can iterate without checks.
        List<String> result = getConsentKeysMap().get(consentKey);
        return result != null ? result : Collections.<String>emptyList();
    }

    /**
     * Rebuilt on each call rather than cached. If two entries share a key, the later one wins,
     * because Kotlin's toMap keeps the last pair for a repeated key.
     */
    private Map<String, List<String>> getConsentKeysMap() {
        final Map<String, List<String>> result;
        if (attributesRequiringPrivacyPolicyConsentKeys != null) {
            result = MapsKt.toMap(ArraysKt.map(this.attributesRequiringPrivacyPolicyConsentKeys, it1 -> TuplesKt.to(it1.getKey(), it1.getAttributes())));
        } else {
            result = Collections.emptyMap();
        }

        return result;
    }

    /**
     * Returns all of the consent keys listed in {@link #attributesRequiringPrivacyPolicyConsentKeys}
     */
    public List<String> getConsentKeys() {
        final List<String> result;
        if (attributesRequiringPrivacyPolicyConsentKeys != null) {
            // Keys keep configuration order, duplicates included, so one key may be checked twice
            // by the logger.
            result = ArraysKt.map(attributesRequiringPrivacyPolicyConsentKeys, ConsentKeyAttributes::getKey);
        } else {
            result = Collections.emptyList();
        }
        return result;
    }

    public ConsentKeyAttributes[] getAttributesRequiringPrivacyPolicyConsentKeys() {
        return attributesRequiringPrivacyPolicyConsentKeys;
    }

    public BoundParameter[] getBoundParameters() {
        return boundParameters;
    }

    public HashMap<String, HttpAnalyticsEvent[]> getEvents() {
        return events;
    }

    /**
     * The unchecked cast only changes the declared generic type; the same map object is returned.
     */
    public Map<String, Map<String,Object>> getExternal() {
        return (Map<String, Map<String, Object>>) (Map) external;
    }

    public void setAttributesRequiringPrivacyPolicyConsentKeys(ConsentKeyAttributes[] attributesRequiringPrivacyPolicyConsentKeys) {
        this.attributesRequiringPrivacyPolicyConsentKeys = attributesRequiringPrivacyPolicyConsentKeys;
    }

    public void setBoundParameters(BoundParameter[] boundParameters) {
        this.boundParameters = boundParameters;
    }

    public void setEvents(HashMap<String, HttpAnalyticsEvent[]> events) {
        this.events = events;
    }

    public void setExternal(Map<String, ? extends Map<String, ? extends Object>> external) {
        this.external = external;
    }
}
