/*
 * Holds the application's main settings as one mutable bean. Lombok's @Data generates its getters,
 * setters, equals, hashCode and toString, and Jakarta Validation checks the annotated fields when
 * the bean is validated.
 */
package cz.ralvebex.sunny.domain;

import cz.ralvebex.sunny.domain.validators.ValidHttpUrlPrefix;

import jakarta.validation.constraints.Positive;
import lombok.Data;

@Data
public class MainConfiguration {

    @Positive(message = "{configuration.form.totalpanelpowerinstalled_error_positive}")
    private float totalPanelPowerInstalled;

    @ValidHttpUrlPrefix
    private String influxdbUrl;

    /**
     * The coordinates have no constraint, so any float passes, including the default 0.
     */
    private float latitude;
    private float longitude;

    private String solaxLocalIpAddress;
    private String remoteDataStorage;

    private boolean automation;

    private String userName;
    private String password;

    private float energyPricePerKwh;
    private float energyPricePerKwhSell;

    private boolean awayMode;

    private String influxdbOrg;
    private String influxdbApitoken;
    private String influxdbBucket;

    private String language;

    private boolean sendDataToSunnymap;
    private String sunnymapToken;

    private boolean spotPrices;
    private boolean spotPricesBuy;
    private float spotPriceBuyExtra;
    private float spotPriceSellExtra;
    private String energyCurrency;
    private String spotPricesCollector;

    private String wallboxIpAddress;
    private String wallboxPassword;

    private String sunnyHomeClickUsername;
    private String sunnyHomeClickToken;
    private String sunnyHomeClickEmail;
    private String sunnyHomeClickAllowedUsers;
    private String sunnyHomeClickCollectUsers;

    private boolean debugMode;

    private String OpenWeatherApiKey;

}
