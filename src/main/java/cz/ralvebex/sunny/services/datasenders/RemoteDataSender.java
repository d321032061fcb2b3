package cz.ralvebex.sunny.services.datasenders;

import cz.ralvebex.sunny.domain.InfoData;

import java.util.ArrayList;

/**
 * This provides common interface for all remote data senders.
 */
public interface RemoteDataSender {
    /**
     * Sends one data entry to a remote target.
     */
    void sendData(InfoData data);

    /**
     * Sends a batch of queued entries.
     */
    void sendMultipleData(ArrayList<InfoData> dataQueue);

}
