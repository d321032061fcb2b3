/*
 * Decides whether export should be limited right now. The result is LIMITED only when the current
 * local time falls inside the automation's window and the current price is at or below its export
 * limit price. Every other case, including any exception, yields NOT_LIMITED.
 */
package cz.ralvebex.sunny.services.smartinverterautomations;

import cz.ralvebex.sunny.domain.SmartInverterAutomation;

import java.time.LocalTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LimitExportAutomationManger {
    private static final Logger log = LoggerFactory.getLogger(LimitExportAutomationManger.class);

    public SmartInverterAutomationService.ExportLimitState getExportLimitState (SmartInverterAutomation smartInverterAutomation, float currentPrice) {
        try {
            if (!isWithinTimeRange(smartInverterAutomation.getExportLimitStartTime(), smartInverterAutomation.getExportLimitEndTime())) {
                return SmartInverterAutomationService.ExportLimitState.NOT_LIMITED;
            }

            if (currentPrice <= smartInverterAutomation.getExportLimitPrice()) {
                return SmartInverterAutomationService.ExportLimitState.LIMITED;
            }
        } catch (Exception e) {
            log.error("SMART INVERTER AUTOMATION: Error while handling export limit state", e);
        }
        return SmartInverterAutomationService.ExportLimitState.NOT_LIMITED;
    }

    /**
     * Both ends are inclusive, so a window of 08:00 to 16:00 includes 16:00:00 but not 16:00:01. A
     * null end gives false, and a start later than the end, such as 22:00 to 06:00, matches no
     * time.
     */
    private boolean isWithinTimeRange(LocalTime startTime, LocalTime endTime) {
        if (startTime == null || endTime == null) {
            return false;
        }

        LocalTime now = LocalTime.now();
        return !now.isBefore(startTime) && !now.isAfter(endTime);
    }
}
