/*
 * Stand-in for the LayaAir engine's updater class, which no registry serves; the app takes only
 * its simple name as a log tag.
 */
package layaair.autoupdateversion;

public class AutoUpdateAPK {
}
