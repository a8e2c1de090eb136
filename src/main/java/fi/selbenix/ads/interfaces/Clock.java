/*
 * Gives the current date, so callers can be given another time source.
 */
package fi.selbenix.ads.interfaces;

import java.util.Date;

public interface Clock {
    Date getCurrentDate();
}
