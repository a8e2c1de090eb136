package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.entitlements.JwtProvider;

import java.util.Map;

import kotlin.coroutines.Continuation;

/**
 * Combines issue access queries with JWT supply, plus refresh and sign-in hooks.
 */
public interface EntitlementsProvider extends IssueAccessInformationProvider, JwtProvider {
    boolean refreshEntitlements();

    boolean refreshEntitlementsIgnoringExpiry();

    /**
     * Suspending form of a refresh; the continuation receives a Boolean result.
     */
    Object forceRefreshEntitlements(Continuation<? super Boolean> content);

    void userSignIn();

    void userSignOut();

    Map<?, ?> getAnalyticsData();
}
