package cz.ralvebex.sunny.services.smartinverterautomations;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import cz.ralvebex.sunny.LoopbackModbusSlave;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.SmartInverterAutomation;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.repositories.SmartInverterAutomationRepository;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.modbus.ModbusServiceFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.time.LocalTime;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

class SmartInverterAutomationServiceTest extends SunnyContextTest {

    private static final String PRICE = "ote_price_current_hour_local_currency_kwh";

    @Autowired SmartInverterAutomationService service;
    @Autowired SmartInverterAutomationRepository automationRepository;
    @Autowired InverterRepository inverterRepository;
    @Autowired InverterWriteServiceFactory writeServiceFactory;
    @Autowired ModbusServiceFactory modbusServiceFactory;
    @Autowired InfoDataManagerService infoDataManagerService;

    @Test
    void exportIsLimitedWhileTheSpotPriceIsLowOutsideTestModeAndRestoredAfter() throws Exception {
        SimpleProcessImage image = new SimpleProcessImage();
        for (int i = 0; i < 140; i++) image.addRegister(new SimpleRegister(0));
        ModbusSlave slave = LoopbackModbusSlave.start(image);
        InfoData price = infoDataManagerService.findByDataKey(PRICE);
        Inverter inverter = new Inverter();
        SmartInverterAutomation automation = new SmartInverterAutomation();
        try {
            ModbusTCPDetails details = new ModbusTCPDetails();
            details.setIp("127.0.0.1");
            details.setPort(slave.getPort());
            inverter.setInverterName("Export modbus");
            inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
            inverter.setInverterSerialNumber("H34A10EXPORT01");
            inverter.setActive(true);
            inverter.setConnectionDetails(details);
            inverter.setExportLimitCustom(3000);
            inverter.setExportLimitOriginal(10000);
            inverterRepository.save(inverter);
            automation.setAutomationName("Low price export limit");
            automation.setExportLimitEnabled(true);
            automation.setExportLimitPrice(1.0f);
            automation.setExportLimitEndTime(LocalTime.of(23, 59, 59));
            automation.setInvertersApplied(new HashSet<>(Set.of(inverter)));
            automation.setAutomationConditions(new HashSet<>());
            automation.setTestMode(true);
            automationRepository.save(automation);

            infoDataManagerService.save(new InfoData(PRICE, "0.5", "CZK", 3600), false);
            service.processAutomations();
            assertThat(image.getRegister(66).getValue()).isZero();   // test mode writes nothing
            automation.setTestMode(false);
            automationRepository.save(automation);
            service.processAutomations();
            assertThat(image.getRegister(66).getValue()).isEqualTo(3000);
            assertThat(image.getRegister(0).getValue()).isEqualTo(2014);   // unlocked before the write

            infoDataManagerService.save(new InfoData(PRICE, "2.5", "CZK", 3600), false);
            service.processAutomations();
            assertThat(image.getRegister(66).getValue()).isEqualTo(10000);
        } finally {
            if (automation.getId() != null) automationRepository.deleteById(automation.getId());
            if (inverter.getId() != null) {
                ((Map<?, ?>) ReflectionTestUtils.getField(service, "actualInverterStates")).remove(inverter.getId());
                writeServiceFactory.removeWriteServiceFromCache(inverter.getId());
                modbusServiceFactory.invalidateCache(inverter.getId());
                inverterRepository.deleteById(inverter.getId());
            }
            if (price != null) {
                infoDataManagerService.save(price, false);
            } else {
                infoDataManagerService.deleteByDataKey(PRICE);
            }
            ModbusSlaveFactory.close(slave);
        }
    }
}
