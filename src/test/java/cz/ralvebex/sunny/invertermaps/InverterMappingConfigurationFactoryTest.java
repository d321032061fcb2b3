package cz.ralvebex.sunny.invertermaps;

import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.invertermapsMODBUS.SolaxX3HybridG4ModbusHoldingMappingConfiguration;
import cz.ralvebex.sunny.invertermapsMODBUS.SolaxX3HybridG4ModbusMappingConfiguration;
import cz.ralvebex.sunny.invertermapsMODBUS.SolaxX3HybridG4ModbusWriteMappingConfiguration;
import cz.ralvebex.sunny.invertermapsMODBUS.SolaxX3MicProG2ModbusHoldingMappingConfiguration;
import cz.ralvebex.sunny.invertermapsMODBUS.SolaxX3MicProG2ModbusMappingConfiguration;
import cz.ralvebex.sunny.invertermapsMODBUS.SolaxX3MicProG2ModbusWriteMappingConfiguration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

class InverterMappingConfigurationFactoryTest {

    @Test
    void localApiMapFollowsTheSerialPrefix() {
        SolaxX3HybridG3MappingConfiguration g3 = new SolaxX3HybridG3MappingConfiguration();
        SolaxX3HybridG3V2MappingConfiguration g3v2 = new SolaxX3HybridG3V2MappingConfiguration();
        // The arguments are positional. The G3 and G3 V2 instances are kept so that assertSame can
        // tell which one is returned.
        InverterMappingConfigurationFactory factory = new InverterMappingConfigurationFactory(
                new SolaxX3MicG2MappingConfiguration(), g3, g3v2, new SolaxX3MicMappingConfiguration(), new SolaxX3HybridG4MappingConfiguration(),
                new SolaxX1BoostMappingConfiguration(), new SolaxX3ProMappingConfiguration(),
                new SolaxX1HybridG4MappingConfiguration(), new SolaxX3HybridG4SettingsMappingConfiguration(),
                new SolaxWallboxC3MappingConfiguration(), new SolaxX3UltraMappingConfiguration(),
                new SolaxX3HybridG4ModbusMappingConfiguration(), new SolaxX3HybridG4ModbusHoldingMappingConfiguration(),
                new SolaxX3HybridG4WriteMappingConfiguration(), new SolaxX3ProWriteMappingConfiguration(),
                new SolaxX3HybridG4ModbusWriteMappingConfiguration(), new SolaxX3MicProG2ModbusMappingConfiguration(),
                new SolaxX3MicProG2ModbusHoldingMappingConfiguration(), new SolaxX3MicProG2ModbusWriteMappingConfiguration());

        // The two serials differ only in their third character, and that character alone must
        // choose between the G3 and G3 V2 maps.
        assertSame(g3, factory.getInverterConfig("H3AE10I1234567", Inverter.CommunicationType.LocalAPI));
        assertSame(g3v2, factory.getInverterConfig("H3UE10I1234567", Inverter.CommunicationType.LocalAPI));
    }
}
