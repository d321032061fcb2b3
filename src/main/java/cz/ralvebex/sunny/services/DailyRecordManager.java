package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.DailyRecord;

import java.util.ArrayList;

public interface DailyRecordManager {
    /**
     * Twelve positional values, eleven of them float. Swapping two arguments still compiles.
     */
    void createDailyRecord(int balance, float totalConsumption, float gridConsumption, float gridFeedin, float panelEnergy, float acEnergy, float selfConsumed, float energyPricePerKwh, float energyPricePerKwhSell, float todaySpotEarnings, float todaySpotEarningsLocalCurrency, float todaySpotSavingsLocalCurrency);
    ArrayList<DailyRecord> getAllDailyRecords();
    void saveDailyRecord();
}
