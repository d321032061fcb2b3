package cz.ralvebex.sunny.services.collectors;

import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.InverterCollectorAbstractService;
import cz.ralvebex.sunny.services.InverterManagerService;
import cz.ralvebex.sunny.services.collectors.collectorfactories.InverterCollectorFactory;
import cz.ralvebex.sunny.services.datasenders.SunnyHomeOnlineDataSender;
import org.junit.jupiter.api.Test;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Uses mocks only, with no application context.
 */
class InverterCollectorsManagerServiceTest {

    @Test
    void anInactiveInverterDoesNotHoldBackTheActiveOnesGridCharge() {
        Inverter active = inverter(1L, true);
        // The factory is stubbed only for the active inverter; Mockito returns null for the
        // inactive one.
        Inverter inactive = inverter(2L, false);
        InverterRepository repository = mock(InverterRepository.class);
        when(repository.findAll()).thenReturn(List.of(active, inactive));
        InverterCollectorAbstractService collector = mock(InverterCollectorAbstractService.class);
        HashMap<String, Map.Entry<String, String>> collected = new HashMap<>();
        collected.put("solax_today_battery_grid_charge_energy", new AbstractMap.SimpleEntry<>("1.5", "kWh"));
        when(collector.collectData()).thenReturn(collected);
        InverterCollectorFactory factory = mock(InverterCollectorFactory.class);
        when(factory.getInverterCollector(active)).thenReturn(collector);
        SunnyHomeOnlineDataSender sender = mock(SunnyHomeOnlineDataSender.class);
        InverterCollectorsManagerService manager = new InverterCollectorsManagerService(repository, factory, sender, mock(InverterManagerService.class));

        manager.collectDataForAllInverters();
        manager.shutdown();

        // Only the active inverter's 1.5 kWh grid charge is sent; the inactive one neither adds an
        // entry nor stops the send.
        verify(sender).SendSunnyHomeData(List.of(new AbstractMap.SimpleEntry<>("1.5", "kWh")));
    }

    private static Inverter inverter(Long id, boolean active) {
        Inverter inverter = new Inverter();
        inverter.setId(id);
        inverter.setActive(active);
        return inverter;
    }
}
