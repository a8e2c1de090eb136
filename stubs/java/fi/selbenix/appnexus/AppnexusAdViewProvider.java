// Stand-in for the optional appnexus module, which this build does not include. The library only
// checks that the class exists (maggio/library/Dependencies.kt) and calls none of its members.
package fi.selbenix.appnexus;

public final class AppnexusAdViewProvider {
    private AppnexusAdViewProvider() {
    }
}
