// Stand-in for the optional sourcepoint module, which this build does not include. The library only
// checks that the class exists (maggio/library/Dependencies.kt) and calls none of its members.
package fi.selbenix.sourcepoint;

public final class SourcepointCmp {
    private SourcepointCmp() {
    }
}
