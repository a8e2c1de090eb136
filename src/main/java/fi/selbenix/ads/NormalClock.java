/*
 * Supplies the current time by building a fresh Date on each call.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;

import java.util.Date;

/** The device's own clock. */
public class NormalClock implements Clock {
    @Override
    public Date getCurrentDate() {
        return new Date();
    }
}
