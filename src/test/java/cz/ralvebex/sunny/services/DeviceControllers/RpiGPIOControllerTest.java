package cz.ralvebex.sunny.services.DeviceControllers;

import com.pi4j.Pi4J;
import com.pi4j.context.Context;

import cz.ralvebex.sunny.domain.Device;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class RpiGPIOControllerTest {

    @Test
    void contextIsShutDownWhenThePinCannotBeCreated() {
        Context pi4j = mock(Context.class, RETURNS_DEEP_STUBS);
        when(pi4j.dout().create(anyInt())).thenThrow(new IllegalStateException("pin busy"));
        try (MockedStatic<Pi4J> pi4jStatic = mockStatic(Pi4J.class)) {
            // Every newAutoContext call returns the same mock, so one shutdown count covers all
            // three operations.
            pi4jStatic.when(Pi4J::newAutoContext).thenReturn(pi4j);
            RpiGPIOController controller = new RpiGPIOController(new Device());

            assertThrows(IllegalStateException.class, controller::turnOnDevice);
            assertThrows(IllegalStateException.class, controller::turnOffDevice);
            assertThrows(IllegalStateException.class, controller::getActualStatus);
            // Each failed operation must shut down its own context: three failures give three
            // shutdowns.
            verify(pi4j, times(3)).shutdown();
        }
    }

    @Test
    void interruptDuringTheHoldIsKeptForTheCaller() {
        Context pi4j = mock(Context.class, RETURNS_DEEP_STUBS);
        try (MockedStatic<Pi4J> pi4jStatic = mockStatic(Pi4J.class)) {
            pi4jStatic.when(Pi4J::newAutoContext).thenReturn(pi4j);
            RpiGPIOController controller = new RpiGPIOController(new Device());

            // The flag is set before the call and must still be set afterwards. Thread.interrupted
            // clears it before the next step.
            Thread.currentThread().interrupt();
            controller.turnOnDevice();
            assertTrue(Thread.interrupted());
            Thread.currentThread().interrupt();
            controller.turnOffDevice();
            assertTrue(Thread.interrupted());
        }
    }
}
