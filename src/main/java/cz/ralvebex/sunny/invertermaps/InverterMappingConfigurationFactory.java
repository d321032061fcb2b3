/*
 * Chooses which mapping bean to use for an inverter, based on its serial number and how it is
 * connected. findInverterType turns the serial number's prefix into an InverterType. Each public
 * getter then picks among the injected beans, all of them InverterMappingConfiguration subtypes:
 * one table serves Modbus RTU and TCP, and another serves every other communication type. The
 * three getters cover read data, settings and writes. The bean fields are set once by constructor
 * injection and never reassigned, so calls share no changing state.
 */
package cz.ralvebex.sunny.invertermaps;

import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.invertermapsMODBUS.SolaxX3HybridG4ModbusHoldingMappingConfiguration;
import cz.ralvebex.sunny.invertermapsMODBUS.SolaxX3HybridG4ModbusMappingConfiguration;
import cz.ralvebex.sunny.invertermapsMODBUS.SolaxX3HybridG4ModbusWriteMappingConfiguration;
import cz.ralvebex.sunny.invertermapsMODBUS.SolaxX3MicProG2ModbusHoldingMappingConfiguration;
import cz.ralvebex.sunny.invertermapsMODBUS.SolaxX3MicProG2ModbusMappingConfiguration;
import cz.ralvebex.sunny.invertermapsMODBUS.SolaxX3MicProG2ModbusWriteMappingConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InverterMappingConfigurationFactory {

  /**
   * Mappings used when the connection is not Modbus: one read map per inverter type, plus a single
   * settings map.
   */
  private final SolaxX3HybridG4MappingConfiguration solaxX3HybridG4MC;
  private final SolaxX3HybridG3MappingConfiguration solaxX3HybridG3MC;
  private final SolaxX3HybridG3V2MappingConfiguration solaxX3HybridG3V2MC;
  private final SolaxX1BoostMappingConfiguration solaxX1BoostMC;
  private final SolaxX3ProMappingConfiguration solaxX3ProMC;
  private final SolaxX3MicMappingConfiguration solaxX3MicMC;
  private final SolaxX3MicG2MappingConfiguration solaxX3MicG2MC;
  private final SolaxX1HybridG4MappingConfiguration solaxX1HybridG4MC;
  private final SolaxX3HybridG4SettingsMappingConfiguration solaxX3HybridG4SettingsMC;
  private final SolaxWallboxC3MappingConfiguration solaxWallboxC3MC;
  private final SolaxX3UltraMappingConfiguration solaxX3UltraMC;

  /**
   * Non-Modbus write mappings; only these two types have one, and every other type gets null from
   * getInverterWriteConfig.
   */
  private final SolaxX3HybridG4WriteMappingConfiguration solaxX3HybridG4WriteMC;
  private final SolaxX3ProWriteMappingConfiguration solaxX3ProWriteMC;

  /**
   * Modbus mappings come in two families, X3 Hybrid G4 and X3 Mic Pro G2, each with read, holding
   * (settings) and write variants; every Modbus lookup resolves to one of them.
   */
  private final SolaxX3HybridG4ModbusMappingConfiguration solaxX3HybridG4ModbusMC;
  private final SolaxX3HybridG4ModbusHoldingMappingConfiguration
      solaxX3HybridG4ModbusHoldingMC;
  private final SolaxX3HybridG4ModbusWriteMappingConfiguration
      solaxX3HybridG4ModbusWriteMC;

  private final SolaxX3MicProG2ModbusMappingConfiguration solaxX3MicProG2ModbusMC;
  private final SolaxX3MicProG2ModbusHoldingMappingConfiguration
      solaxX3MicProG2ModbusHoldingMC;
  private final SolaxX3MicProG2ModbusWriteMappingConfiguration
      solaxX3MicProG2ModbusWriteMC;

  /**
   * Spring injects each bean by its type; the parameter order differs from the field order, which
   * has no effect because each value is assigned to its field by name.
   */
  @Autowired
  public InverterMappingConfigurationFactory(SolaxX3MicG2MappingConfiguration solaxX3MicG2MC,
      SolaxX3HybridG3MappingConfiguration solaxX3HybridG3MC,
      SolaxX3HybridG3V2MappingConfiguration solaxX3HybridG3V2MC, SolaxX3MicMappingConfiguration solaxX3MicMC,
      SolaxX3HybridG4MappingConfiguration solaxX3HybridG4MC, SolaxX1BoostMappingConfiguration solaxX1BoostMC,
      SolaxX3ProMappingConfiguration solaxX3ProMC, SolaxX1HybridG4MappingConfiguration solaxX1HybridG4MC, SolaxX3HybridG4SettingsMappingConfiguration solaxX3HybridG4SettingsMC,
      SolaxWallboxC3MappingConfiguration solaxWallboxC3MC, SolaxX3UltraMappingConfiguration solaxX3UltraMC,
      SolaxX3HybridG4ModbusMappingConfiguration solaxX3HybridG4ModbusMappingConfiguration,
      SolaxX3HybridG4ModbusHoldingMappingConfiguration solaxX3HybridG4ModbusHoldingMappingConfiguration,
      SolaxX3HybridG4WriteMappingConfiguration solaxX3HybridG4WriteMC,
      SolaxX3ProWriteMappingConfiguration solaxX3ProWriteMC,
      SolaxX3HybridG4ModbusWriteMappingConfiguration solaxX3HybridG4ModbusWriteMappingConfiguration,
      SolaxX3MicProG2ModbusMappingConfiguration solaxX3MicProG2ModbusMappingConfiguration,
      SolaxX3MicProG2ModbusHoldingMappingConfiguration solaxX3MicProG2ModbusHoldingMappingConfiguration,
      SolaxX3MicProG2ModbusWriteMappingConfiguration solaxX3MicProG2ModbusWriteMappingConfiguration) {
    this.solaxX3HybridG4MC = solaxX3HybridG4MC;
    this.solaxX1BoostMC = solaxX1BoostMC;
    this.solaxX3ProMC = solaxX3ProMC;
    this.solaxX3HybridG3MC = solaxX3HybridG3MC;
    this.solaxX3MicMC = solaxX3MicMC;
    this.solaxX1HybridG4MC = solaxX1HybridG4MC;
    this.solaxX3HybridG4SettingsMC = solaxX3HybridG4SettingsMC;
    this.solaxWallboxC3MC = solaxWallboxC3MC;
    this.solaxX3MicG2MC = solaxX3MicG2MC;
    this.solaxX3HybridG3V2MC = solaxX3HybridG3V2MC;
    this.solaxX3UltraMC = solaxX3UltraMC;
    this.solaxX3ProWriteMC = solaxX3ProWriteMC;
    this.solaxX3HybridG4WriteMC = solaxX3HybridG4WriteMC;
    this.solaxX3HybridG4ModbusMC = solaxX3HybridG4ModbusMappingConfiguration;
    this.solaxX3HybridG4ModbusHoldingMC = solaxX3HybridG4ModbusHoldingMappingConfiguration;
    this.solaxX3HybridG4ModbusWriteMC = solaxX3HybridG4ModbusWriteMappingConfiguration;
    this.solaxX3MicProG2ModbusMC = solaxX3MicProG2ModbusMappingConfiguration;
    this.solaxX3MicProG2ModbusHoldingMC = solaxX3MicProG2ModbusHoldingMappingConfiguration;
    this.solaxX3MicProG2ModbusWriteMC = solaxX3MicProG2ModbusWriteMappingConfiguration;
  }

  /**
   * Returns the mapping for reading data. Example: a serial starting "MPT" resolves to
   * SOLAX_X3_PRO, which gives solaxX3MicProG2ModbusMC over ModbusTCP but solaxX3ProMC over Cloud
   * or LocalAPI.
   */
  public InverterMappingConfiguration getInverterConfig(String inverterSN, Inverter.CommunicationType communicationType) {
    InverterType type = findInverterType(inverterSN);
    // A null communicationType fails both comparisons and falls through to the non-Modbus table.
    if (communicationType == Inverter.CommunicationType.ModbusRTU || communicationType == Inverter.CommunicationType.ModbusTCP) {
      return switch (type) {
        case SOLAX_X3_HYBRID_G4 -> solaxX3HybridG4ModbusMC;
        case SOLAX_X3_MIC_G2 -> solaxX3MicProG2ModbusMC;
        case SOLAX_X3_PRO ->
            solaxX3MicProG2ModbusMC;
        // Types without their own Modbus map, such as SOLAX_X1_BOOST or SOLAX_X3_ULTRA, fall back
        // to the X3 Hybrid G4 Modbus map.
        default -> solaxX3HybridG4ModbusMC;
      };
    } else {
      // There is no default arm: the switch expression names every InverterType, so adding a
      // constant without a case here stops compilation.
      return switch (type) {
        case SOLAX_X3_MIC_G2 -> solaxX3MicG2MC;
        case SOLAX_X3_HYBRID_G4 -> solaxX3HybridG4MC;
        case SOLAX_X3_HYBRID_G3 -> solaxX3HybridG3MC;
        case SOLAX_X3_HYBRID_G3V2 -> solaxX3HybridG3V2MC;
        case SOLAX_X3_PRO -> solaxX3ProMC;
        case SOLAX_X3_MIC -> solaxX3MicMC;
        case SOLAX_X1_BOOST -> solaxX1BoostMC;
        case SOLAX_X1_HYBRID_G4 -> solaxX1HybridG4MC;
        case SOLAX_X3_ULTRA -> solaxX3UltraMC;
        case SOLAX_WALLBOX_C3 -> solaxWallboxC3MC;
      };
    }
  }

  /**
   * Returns the settings mapping. Over Modbus, X3 Pro and Mic G2 use the Mic Pro G2 holding map,
   * and every other type uses the Hybrid G4 holding map.
   */
  public InverterMappingConfiguration getInverterSettingsConfig(String inverterSN, Inverter.CommunicationType communicationType) {
    InverterType type = findInverterType(inverterSN);
    if (communicationType == Inverter.CommunicationType.ModbusRTU ||
        communicationType == Inverter.CommunicationType.ModbusTCP) {
      return switch (type) {
        case SOLAX_X3_HYBRID_G4 -> solaxX3HybridG4ModbusHoldingMC;
        case SOLAX_X3_MIC_G2 -> solaxX3MicProG2ModbusHoldingMC;
        case SOLAX_X3_PRO ->
            solaxX3MicProG2ModbusHoldingMC;
        default -> solaxX3HybridG4ModbusHoldingMC;
      };
    } else {
      // Both arms return the same bean, so for non-Modbus connections every inverter type gets the
      // X3 Hybrid G4 settings map.
      return switch (type) {
        case SOLAX_X3_HYBRID_G4 -> solaxX3HybridG4SettingsMC;
        default -> solaxX3HybridG4SettingsMC;
      };
    }
  }

  /**
   * Returns the write mapping, or null when the type has none, so callers must check the result
   * before writing. Example: an "H3B" serial resolves to SOLAX_X3_ULTRA and yields null over both
   * Modbus and non-Modbus connections.
   */
  public InverterMappingConfiguration getInverterWriteConfig(String inverterSN, Inverter.CommunicationType communicationType) {
    InverterType type = findInverterType(inverterSN);
    if (communicationType == Inverter.CommunicationType.ModbusRTU || communicationType == Inverter.CommunicationType.ModbusTCP) {
      return switch (type) {
        case SOLAX_X3_HYBRID_G4 -> solaxX3HybridG4ModbusWriteMC;
        case SOLAX_X3_MIC_G2 -> solaxX3MicProG2ModbusWriteMC;
        case SOLAX_X3_PRO ->
            solaxX3MicProG2ModbusWriteMC;
        default -> null;
      };
    } else {
      return switch (type) {
        case SOLAX_X3_PRO -> solaxX3ProWriteMC;
        case SOLAX_X3_HYBRID_G4 -> solaxX3HybridG4WriteMC;
        default -> null;
      };
    }
  }

  /**
   * Models recognised from serial prefixes; every constant must also appear in the non-Modbus
   * switch of getInverterConfig.
   */
  public enum InverterType {
    SOLAX_X3_PRO,
    SOLAX_X3_HYBRID_G3,
    SOLAX_X3_HYBRID_G3V2,
    SOLAX_X1_BOOST,
    SOLAX_X3_MIC,
    SOLAX_X3_MIC_G2,
    SOLAX_X3_HYBRID_G4,
    SOLAX_X1_HYBRID_G4,
    SOLAX_X3_ULTRA,
    SOLAX_WALLBOX_C3
  }

  /**
   * Tests serial-number prefixes in order and returns on the first match, so a longer prefix must
   * be tested before a shorter one it begins with. Example: "H34…" stops at the first test as
   * SOLAX_X3_HYBRID_G4, and "H3B…" stops at the fourth as SOLAX_X3_ULTRA, before the broader "H3"
   * test could claim them. inverterSN must be non-null, because startsWith is called on it.
   */
  private InverterType findInverterType(String inverterSN) {
    if (inverterSN.startsWith("H34")) {
      return InverterType.SOLAX_X3_HYBRID_G4;
    } else if (inverterSN.startsWith("H3UE08")) {
      return InverterType.SOLAX_X3_HYBRID_G3V2;
    } else if (inverterSN.startsWith("H3UE")) {
      return InverterType.SOLAX_X3_HYBRID_G3V2;
    } else if (inverterSN.startsWith("H3B")) {
      return InverterType.SOLAX_X3_ULTRA;
    } else if (inverterSN.startsWith("H3")) {
      return InverterType.SOLAX_X3_HYBRID_G3;
    } else if (inverterSN.startsWith("MPT")) {
      return InverterType.SOLAX_X3_PRO;
    } else if (inverterSN.startsWith("MC106T") ||
               inverterSN.startsWith("MP156T") ||
               inverterSN.startsWith("MC204T") ||
               inverterSN.startsWith("MC206T") ||
               inverterSN.startsWith("MC215T") ||
               inverterSN.startsWith("MU806T") ||
               inverterSN.startsWith("MC210")) {
      return InverterType.SOLAX_X3_MIC_G2;
    } else if (inverterSN.startsWith("MC103T") ||
               inverterSN.startsWith("MP153T") ||
               inverterSN.startsWith("MC203T") ||
               inverterSN.startsWith("MC502T") ||
               inverterSN.startsWith("MU502T") ||
               inverterSN.startsWith("MC702T") ||
               inverterSN.startsWith("MU702T") ||
               inverterSN.startsWith("MU802T") ||
               inverterSN.startsWith("MU803T")) {
      return InverterType.SOLAX_X3_MIC;
    } else if (inverterSN.startsWith("XB3")) {
      return InverterType.SOLAX_X1_BOOST;
    } else if (inverterSN.startsWith("XBE")) {
      return InverterType.SOLAX_X1_BOOST;
    } else if (inverterSN.startsWith("H4")) {
      return InverterType.SOLAX_X1_HYBRID_G4;
    } else if (inverterSN.startsWith("C3")) {
      return InverterType.SOLAX_WALLBOX_C3;
    } else {
      return InverterType.SOLAX_X3_HYBRID_G4;
    }
  }
}
