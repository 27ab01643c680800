package com.valtavik.gamemania.interfaces;

public interface IDownloadEntity {

    void progress(int schedule);
    void success();
    void failure(String message);

}
