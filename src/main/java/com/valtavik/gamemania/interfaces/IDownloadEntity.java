/*
 * Callback contract for a download: percentage progress updates, then either success or a failure
 * message.
 */
package com.valtavik.gamemania.interfaces;

public interface IDownloadEntity {

    void progress(int percent);
    void success();
    void failure(String message);

}
