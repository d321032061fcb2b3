package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.LocalAPIDetails;
import cz.ralvebex.sunny.services.collectors.inverterCollectors.DataCollectorInverterSolaxApi;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The scanner on mocks only: the network scan and the Wi-Fi list are replaced, and the probe executor is a mock that
 * runs nothing, so no test opens a socket.
 */
class LanScannerServiceTest {

    private final SunnyConfigurationService config = mock(SunnyConfigurationService.class);
    private final DataCollectorInverterSolaxApi solaxApi = mock(DataCollectorInverterSolaxApi.class);
    private final InverterManagerService inverterManager = mock(InverterManagerService.class);
    private final ThreadPoolTaskExecutor executor = mock(ThreadPoolTaskExecutor.class);
    /**
     * The same solaxApi mock fills both Solax collector parameters.
     */
    private final LanScannerService scanner = spy(new LanScannerService(config, solaxApi, mock(EventEntryManagerService.class),
            solaxApi, executor, inverterManager));

    /** Runs the initial scan where the network scan finds nothing and the dongle "Wifi_ABC123456" is in range. */
    private void initialScan(String dongleReply) throws Exception {
        when(inverterManager.loadAll()).thenReturn(new ArrayList<>());
        // The network scan is stubbed as already completed, so the initial scan finds no address
        // and does not wait.
        doReturn(CompletableFuture.completedFuture(null)).when(scanner).scanLocalNetwork();
        // The serial tried with the dongle is the network name without "Wifi_": "Wifi_ABC123456"
        // gives "ABC123456".
        doReturn(new ArrayList<>(List.of("Wifi_ABC123456"))).when(scanner).scanNetworks();
        when(config.getSetting("solax_local_ip_address")).thenReturn("127.0.0.1:8811");
        // Every other call returns "", which counts as no reply.
        when(solaxApi.callSolaxInverter(any(), any(), any())).thenReturn("");
        // Only the stored address with that serial gets the dongle's reply.
        when(solaxApi.callSolaxInverter("127.0.0.1:8811", "ABC123456", "ReadRealTimeData")).thenReturn(dongleReply);
        scanner.initialScan();
    }

    private Inverter savedInverter() {
        ArgumentCaptor<Inverter> saved = ArgumentCaptor.forClass(Inverter.class);
        // getValue returns the last saved inverter, so a test that scans twice reads the later
        // one.
        verify(inverterManager, atLeastOnce()).saveInverter(saved.capture());
        return saved.getValue();
    }

    @Test
    void aDongleLoginAtTheStoredAddressSavesTheInverterAtThatAddress() throws Exception {
        // The third Information entry carries the serial number.
        initialScan("{\"type\":\"X3-Hybrid-G4\",\"Data\":[1,2],\"Information\":[5.000,14,\"H34A10STUB0001\",\"H34A10STUB0001\"]}");

        Inverter inverter = savedInverter();
        assertThat(((LocalAPIDetails) inverter.getConnectionDetails()).getIp()).isEqualTo("127.0.0.1:8811");
        assertThat(inverter.getInverterSerialNumber()).isEqualTo("H34A10STUB0001");
    }

    @Test
    void aWorkingReplyWithoutTypeOrInformationStillSavesTheInverter() throws Exception {
        initialScan("{\"Data\":[1,2],\"Information\":[5.000,14,\"H34A10STUB0001\"]}");
        assertThat(savedInverter().getInverterSerialNumber()).isEqualTo("H34A10STUB0001");

        initialScan("{\"Data\":[1,2]}");
        // A reply without Information still saves the inverter, with an empty serial.
        assertThat(savedInverter().getInverterSerialNumber()).isEmpty();
    }

    @Test
    void withNoAddressFoundAndNoDongleLoginTheDefaultPasswordIsNotSentToANullHost() throws Exception {
        initialScan("");

        // With no reply, the default password "admin" goes to an empty host string, not to null.
        verify(solaxApi).callSolaxInverter("", "admin", "ReadRealTimeData");
        verify(inverterManager, never()).saveInverter(any());
    }

    @Test
    void anInterruptWhileWaitingForTheProbeQueueEndsTheScan() {
        // The scan builds its address ranges from this stubbed local address.
        doReturn("127.0.0.1").when(scanner).getLocalIpAddress();
        // The queue never drains; the scanning thread is interrupted when it first looks at it.
        when(executor.getQueueSize()).thenAnswer(call -> {
            // The queue reports 100 and never drains, and the interrupt flag is set on the
            // scanning thread itself.
            Thread.currentThread().interrupt();
            return 100;
        });

        // If the interrupt were ignored, the wait loop would spin and the preemptive timeout would
        // fail the test.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> scanner.scanLocalNetwork());
        // Only the first range of 256 addresses was handed to the executor.
        verify(executor, times(256)).execute(any());
    }
}
