/*
 * Names the stages and end results of an edition download.
 */
package fi.selbenix.maggio.library.editions;

public enum EditionDownloadState {
  DOWNLOADING,
  PREPARING_FOR_PRESENTATION,
  COMPLETED,
  CANCELLED,
  FAILED
}
