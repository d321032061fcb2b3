package cz.ralvebex.sunny.services;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import cz.ralvebex.sunny.LoopbackModbusSlave;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.DeviceSetting;
import cz.ralvebex.sunny.domain.InverterAction;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.repositories.DeviceSettingRepository;
import cz.ralvebex.sunny.repositories.InverterActionRepository;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.modbus.ModbusServiceFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.LocalTime;
import java.util.HashSet;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

class InverterActionServiceManagerTest extends SunnyContextTest {

    @Autowired InverterActionServiceManager manager;
    @Autowired InverterActionRepository inverterActionRepository;
    @Autowired DeviceSettingRepository deviceSettingRepository;
    @Autowired InverterRepository inverterRepository;
    @Autowired ModbusServiceFactory modbusServiceFactory;
    @Autowired SunnyConfigurationService sunnyConfigurationService;

    @Test
    void writesTheRegisterWhileTheConditionHoldsAndRestoresItAfter() throws Exception {
        SimpleProcessImage image = new SimpleProcessImage();
        for (int i = 0; i < 50; i++) image.addRegister(new SimpleRegister(0));
        ModbusSlave slave = LoopbackModbusSlave.start(image);
        String automation = sunnyConfigurationService.getSetting("automation");
        Inverter inverter = new Inverter();
        DeviceSetting setting = new DeviceSetting();
        InverterAction action = new InverterAction();
        try {
            sunnyConfigurationService.saveSetting("automation", "TRUE");
            ModbusTCPDetails details = new ModbusTCPDetails();
            details.setIp("127.0.0.1");
            details.setPort(slave.getPort());
            inverter.setInverterName("Action modbus");
            inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
            inverter.setInverterSerialNumber("H34A10ACTION01");
            inverter.setActive(true);
            inverter.setConnectionDetails(details);
            inverterRepository.save(inverter);
            setting.setDeviceSettingName("action window");
            setting.setActive(true);
            setting.setTimeWindowFrom(LocalTime.MIN);
            setting.setTimeWindowTo(LocalTime.of(23, 59));
            setting.setTriggers(new HashSet<>());
            deviceSettingRepository.save(setting);
            action.setInverteractionName("Register boost");
            action.setInvertersApplied(new HashSet<>(Set.of(inverter)));
            action.setDeviceSettings(new HashSet<>(Set.of(setting)));
            action.setRegisterAddress(20);
            action.setRegisterValue(7);
            action.setOriginalValue(3);
            action.setShouldSetOriginalValue(true);
            action.setTestMode(false);
            action.setWriteMode(InverterAction.WriteMode.SINGLE);
            inverterActionRepository.save(action);

            manager.automateInverterActions();
            manager.ProcessQueue();
            assertThat(image.getRegister(20).getValue()).isEqualTo(7);

            setting.setActive(false);
            deviceSettingRepository.save(setting);
            manager.automateInverterActions();
            assertThat(image.getRegister(20).getValue()).isEqualTo(3);
            assertThat(inverterActionRepository.findById(action.getId()).orElseThrow().isEnabled()).isFalse();
        } finally {
            if (action.getId() != null) inverterActionRepository.deleteById(action.getId());
            if (setting.getId() != null) deviceSettingRepository.deleteById(setting.getId());
            if (inverter.getId() != null) {
                modbusServiceFactory.invalidateCache(inverter.getId());
                inverterRepository.deleteById(inverter.getId());
            }
            sunnyConfigurationService.saveSetting("automation", automation);
            ModbusSlaveFactory.close(slave);
        }
    }
}
