// Stand-in for the optional smartads module, which this build does not include. The library only
// checks that the class exists (maggio/library/Dependencies.kt) and calls none of its members.
package fi.selbenix.smartads;

public final class SmartadsAdViewProvider {
    private SmartadsAdViewProvider() {
    }
}
