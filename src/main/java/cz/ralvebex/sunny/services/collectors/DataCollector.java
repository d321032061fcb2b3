/*
 * Contract for collectors that gather data as key to (value, units) pairs and store it as info
 * data, optionally sending single or multiple InfoData records to the remote side.
 */
package cz.ralvebex.sunny.services.collectors;

import cz.ralvebex.sunny.domain.InfoData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface DataCollector {
    HashMap<String, Map.Entry<String, String>> collectData();

    void saveinfodata(HashMap<String, Map.Entry<String, String>> dataMap);

    void sendDataToRemote(InfoData infoData);

    void saveinfodata(InfoData infoData);

    void saveinfodata(InfoData infoData, boolean sendDataToRemote);

    void sendMultipleDataToRemote(ArrayList<InfoData> infoDataArrayList);
}
