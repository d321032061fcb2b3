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
import cz.ralvebex.sunny.domain.inverter.LocalAPIDetails;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.repositories.SmartInverterAutomationRepository;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.modbus.ModbusServiceFactory;
import cz.ralvebex.sunny.services.smartinverterautomations.SmartInverterAutomationService.BatteryState;
import cz.ralvebex.sunny.services.smartinverterautomations.SmartInverterAutomationService.InverterState;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
        // Registers 0 to 139 start at zero, so any non-zero value read back was written by the
        // service.
        for (int i = 0; i < 140; i++) image.addRegister(new SimpleRegister(0));
        ModbusSlave slave = LoopbackModbusSlave.start(image);
        // The price present before the test, restored in finally; null means there was none and
        // the key is deleted.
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
            // 3000 is written while the price is low; 10000 is written back once it rises again.
            inverter.setExportLimitCustom(3000);
            inverter.setExportLimitOriginal(10000);
            inverterRepository.save(inverter);
            automation.setAutomationName("Low price export limit");
            automation.setExportLimitEnabled(true);
            // The limit applies below 1.0: the 0.5 below limits export and the 2.5 above restores
            // it.
            automation.setExportLimitPrice(1.0f);
            automation.setExportLimitEndTime(LocalTime.of(23, 59, 59));
            // Set.of is immutable; the copy gives the entity a set that can be changed.
            automation.setInvertersApplied(new HashSet<>(Set.of(inverter)));
            automation.setAutomationConditions(new HashSet<>());
            // Starts in test mode so the first run can prove that nothing reaches the inverter.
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

            // A price above the limit price must bring back the original limit.
            infoDataManagerService.save(new InfoData(PRICE, "2.5", "CZK", 3600), false);
            service.processAutomations();
            assertThat(image.getRegister(66).getValue()).isEqualTo(10000);
        } finally {
            if (automation.getId() != null) automationRepository.deleteById(automation.getId());
            // The service and both factories keep per-inverter state and connections by id; they
            // are dropped before the row so later tests do not meet them.
            if (inverter.getId() != null) {
                ((Map<?, ?>) ReflectionTestUtils.getField(service, "actualInverterStates")).remove(inverter.getId());
                writeServiceFactory.removeWriteServiceFromCache(inverter.getId());
                modbusServiceFactory.invalidateCache(inverter.getId());
                inverterRepository.deleteById(inverter.getId());
            }
            // Saving the old entry again restores the value other tests may rely on.
            if (price != null) {
                infoDataManagerService.save(price, false);
            } else {
                infoDataManagerService.deleteByDataKey(PRICE);
            }
            // Closed last so the port is freed even if cleanup above throws.
            ModbusSlaveFactory.close(slave);
        }
    }

    @Test
    void anInverterWhoseBatteryCannotBeEvaluatedGetsNoActionNotTheOneBefore() {
        // Ninety-six 15-minute slots cover a whole day, each at 1.0, under the charge limit price
        // of 5.
        for (int i = 1; i <= 96; i++) {
            infoDataManagerService.save(new InfoData("energy_spot_price_today_15min_local_" + i, "1.0", "CZK", 3600), false);
        }
        List<Inverter> inverters = new ArrayList<>();
        SmartInverterAutomation automation = new SmartInverterAutomation();
        try {
            // Two inverters, because the fault shows only when a later inverter could inherit the
            // state of the one before.
            for (String serial : List.of("H34A10BATT001", "H34A10BATT002")) {
                LocalAPIDetails details = new LocalAPIDetails();   // no token id: writes fail at once
                details.setIp("127.0.0.1:9");
                Inverter inverter = new Inverter();
                inverter.setInverterName("Battery " + serial);
                inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
                inverter.setInverterSerialNumber(serial);
                inverter.setActive(true);
                inverter.setConnectionDetails(details);
                // The 10 % reading below is under this limit, so the first inverter should charge.
                inverter.setChargeLimit(80);
                inverters.add(inverterRepository.save(inverter));
            }
            automation.setAutomationName("Cheap charge");
            automation.setChargeEnabled(true);
            automation.setChargeStartTime(LocalTime.of(0, 0));
            automation.setChargeEndTime(LocalTime.of(23, 59));
            // All 96 slots may be picked, so every slot of the day is a charge slot.
            automation.setChargeX15MinIntervals(96);
            automation.setChargeLimitPrice(5f);
            automation.setInvertersApplied(new HashSet<>(inverters));
            automation.setAutomationConditions(new HashSet<>());
            automationRepository.save(automation);
            // In the order the automation goes through them: the first at 10 %, the later one with a reading that cannot be read.
            List<Inverter> order = new ArrayList<>(automationRepository.findById(automation.getId()).orElseThrow().getInvertersApplied());
            infoDataManagerService.save(new InfoData("inverter_" + order.get(0).getId() + "_solax_battery_remaining_capacity", "10", "%", 600), false);
            // A null value gives a reading that cannot be evaluated.
            infoDataManagerService.save(new InfoData("inverter_" + order.get(1).getId() + "_solax_battery_remaining_capacity", null, "%", 600), false);

            service.processAutomations();
            // The states the last run wanted, keyed by inverter id.
            Map<?, ?> wanted = (Map<?, ?>) ReflectionTestUtils.getField(service, "tempInverterStates");
            assertThat(((InverterState) wanted.get(order.get(0).getId())).getBatteryState()).isEqualTo(BatteryState.CHARGE);
            // CHARGE here would mean the first inverter's state was carried over.
            assertThat(((InverterState) wanted.get(order.get(1).getId())).getBatteryState()).isEqualTo(BatteryState.NO_ACTION);
        } finally {
            if (automation.getId() != null) automationRepository.deleteById(automation.getId());
            for (Inverter inverter : inverters) {
                ((Map<?, ?>) ReflectionTestUtils.getField(service, "actualInverterStates")).remove(inverter.getId());
                ((Map<?, ?>) ReflectionTestUtils.getField(service, "tempInverterStates")).remove(inverter.getId());
                infoDataManagerService.deleteByDataKey("inverter_" + inverter.getId() + "_solax_battery_remaining_capacity");
                writeServiceFactory.removeWriteServiceFromCache(inverter.getId());
                inverterRepository.deleteById(inverter.getId());
            }
        }
    }
}
