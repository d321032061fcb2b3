package cz.ralvebex.sunny.services.smartinverterautomations;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.SmartInverterAutomation;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.smartinverterautomations.SmartInverterAutomationService.BatteryState;
import cz.ralvebex.sunny.services.smartinverterautomations.SmartInverterAutomationService.InverterState;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChargeAutomationManager {

	private static final Logger log = LoggerFactory.getLogger(ChargeAutomationManager.class);

	private final InfoDataManagerService infoDataManagerService;
	private final EventEntryManagerService eventEntryManagerService;

	private final int DISCHARGING_THRESHOLD = 10;
	private final int CHARGING_THRESHOLD = 5;

	@Autowired
	public ChargeAutomationManager(InfoDataManagerService infoDataManagerService, EventEntryManagerService eventEntryManagerService) {
		this.infoDataManagerService = infoDataManagerService;
		this.eventEntryManagerService = eventEntryManagerService;
	}

	/**
	 * Combines the charge and force-discharge rules into one state. Charging wins when both ask
	 * for action, and each rule is only evaluated when its own flag is enabled.
	 */
	public BatteryState getBatteryState(SmartInverterAutomation smartInverterAutomation, int currentBatteryPercentage, int chargeTo, int dischargeTo, InverterState inverterState) {
		// A null state is replaced by a fresh InverterState, so the rules below see whatever
		// battery state that object starts with.
		if (inverterState == null) {
			inverterState = new InverterState();
		}

		BatteryState batteryState = inverterState.getBatteryState();


		BatteryState chargingState = BatteryState.NO_ACTION;
		BatteryState dischargingState = BatteryState.NO_ACTION;

		if (smartInverterAutomation.isChargeEnabled()) {
			chargingState = handleCharging(smartInverterAutomation, currentBatteryPercentage, chargeTo, batteryState);
		}

		if (smartInverterAutomation.isForceDischargeEnabled()) {
			dischargingState = handleDischarging(smartInverterAutomation, currentBatteryPercentage, dischargeTo, batteryState);
		}
		// The order here sets the priority. A CHARGE result always overrides a DISCHARGE result.
		if (chargingState == BatteryState.CHARGE) {
			return BatteryState.CHARGE;
		} else if (dischargingState == BatteryState.DISCHARGE) {
			return BatteryState.DISCHARGE;
		}
		return BatteryState.NO_ACTION;

	}

	/**
	 * Returns CHARGE only inside the configured daily time range and inside the cheapest window
	 * found. Any exception is logged and treated as NO_ACTION.
	 */
	private BatteryState handleCharging(SmartInverterAutomation smartInverterAutomation, int currentBatteryPercentage, int chargeTo, BatteryState batteryState) {

		try {
			log.info("SMART INVERTER AUTOMATION: === CHARGING EVALUATION START ===");
			log.info("SMART INVERTER AUTOMATION: Current time: {}, Start time: {}, End time: {}", LocalTime.now(), smartInverterAutomation.getChargeStartTime(), smartInverterAutomation.getChargeEndTime());
			if (!isWithinTimeRange(smartInverterAutomation.getChargeStartTime(), smartInverterAutomation.getChargeEndTime())) {
				log.info("SMART INVERTER AUTOMATION: Outside time range, returning NO_ACTION");
				return BatteryState.NO_ACTION;
			}
			log.info("SMART INVERTER AUTOMATION: Within time range. Current battery: {}%, Charge to: {}%, Current state: {}", currentBatteryPercentage, chargeTo, batteryState);

			// Hysteresis: once charging, it continues up to chargeTo. From any other state it
			// starts only below chargeTo minus CHARGING_THRESHOLD. With chargeTo 80, it starts
			// below 75 and stops at 80, so small dips do not toggle the charger.
			if (batteryState == BatteryState.CHARGE) {
				if (currentBatteryPercentage >= chargeTo) {
					log.info("SMART INVERTER AUTOMATION: Already charging and reached target {}%, stopping", chargeTo);
					// Battery reached desired level while charging, stop charging
					return BatteryState.NO_ACTION;
				} else {
					log.info("SMART INVERTER AUTOMATION: Already charging and below target, continuing to charge");
				}
			} else {
				if (currentBatteryPercentage >= chargeTo - CHARGING_THRESHOLD) {
					log.info("SMART INVERTER AUTOMATION: Not charging yet, but battery at {}% >= (target {} - threshold {}), not starting", currentBatteryPercentage, chargeTo, CHARGING_THRESHOLD);
					return BatteryState.NO_ACTION;
				}
				// Battery is below threshold - start looking for cheapest intervals to charge to desired level
				log.info("SMART INVERTER AUTOMATION: Battery below threshold, looking for cheapest intervals");
			}
			log.info("SMART INVERTER AUTOMATION: Searching for {} intervals with max price {}", smartInverterAutomation.getChargeX15MinIntervals(), smartInverterAutomation.getChargeLimitPrice());
			// The window search runs again on every evaluation. It covers the whole range from the
			// start time, including intervals that have already passed.
			LocalDateTime chargeStartTime = getCheapest15MinIntervalsFromInfoData(smartInverterAutomation.getChargeX15MinIntervals(), smartInverterAutomation.getChargeStartTime(), smartInverterAutomation.getChargeEndTime(), smartInverterAutomation.getChargeLimitPrice());
			if (chargeStartTime == null) {
				log.info("SMART INVERTER AUTOMATION: No charge start time found (price too high or not enough data), returning NO_ACTION");
				// If rate is too high, return that we should not charge.
				eventEntryManagerService.raiseEvent(
					"SMART INVERTER AUTOMATION: No charge start time found for automation: " + smartInverterAutomation.getAutomationName(),
					EventEntry.EventType.INFO,
					60
				);
				return BatteryState.NO_ACTION;
			}
			LocalDateTime now = LocalDateTime.now();
			// Each interval is 15 minutes, so 4 intervals give a 60 minute window starting at
			// chargeStartTime.
			int durationMinutes = smartInverterAutomation.getChargeX15MinIntervals() * 15; // Convert intervals to minutes
			LocalDateTime chargeEndTime = chargeStartTime.plusMinutes(durationMinutes);
			log.info("SMART INVERTER AUTOMATION: Optimal charging window: {} to {} (duration: {} minutes)", chargeStartTime, chargeEndTime, durationMinutes);
			log.info("SMART INVERTER AUTOMATION: Current time: {}, Is after start? {}, Is before end? {}", now, now.isAfter(chargeStartTime), now.isBefore(chargeEndTime));

			// Both comparisons are strict. The exact start instant, which has zero seconds, and
			// the exact end instant both fall outside the window.
			if (now.isAfter(chargeStartTime) && now.isBefore(chargeEndTime)) {
				log.info("SMART INVERTER AUTOMATION: WITHIN CHARGING WINDOW - SHOULD CHARGE NOW");
				return BatteryState.CHARGE;
			} else {
				log.info("SMART INVERTER AUTOMATION: Outside charging window, not charging yet");
			}

		} catch (Exception e) {
			log.error("SMART INVERTER AUTOMATION: {} - Error while handling battery state", smartInverterAutomation.getAutomationName(), e);
		}
		return BatteryState.NO_ACTION;
	}

	/**
	 * Mirrors handleCharging with the opposite hysteresis. When not already discharging, it starts
	 * only above dischargeTo plus DISCHARGING_THRESHOLD. With dischargeTo 20, it starts above 30
	 * and stops at 20.
	 */
	private BatteryState handleDischarging(SmartInverterAutomation smartInverterAutomation, int currentBatteryPercentage, int dischargeTo, BatteryState batteryState) {
		try {
			if (!isWithinTimeRange(smartInverterAutomation.getForceDischargeStartTime(), smartInverterAutomation.getForceDischargeEndTime())) {
				return BatteryState.NO_ACTION;
			}
			if (batteryState == BatteryState.DISCHARGE) {
				if (currentBatteryPercentage <= dischargeTo) {
					return BatteryState.NO_ACTION;
				}
			} else {
				if (currentBatteryPercentage <= dischargeTo + DISCHARGING_THRESHOLD) {
					return BatteryState.NO_ACTION;
				}
			}
			LocalDateTime dischargeStartTime = getHighest15MinIntervalsFromInfoData(smartInverterAutomation.getDischargeX15MinIntervals(), smartInverterAutomation.getForceDischargeStartTime(), smartInverterAutomation.getForceDischargeEndTime(), smartInverterAutomation.getForceDischargePrice());
			if (dischargeStartTime == null) {
				log.info("SMART INVERTER AUTOMATION: No discharge start time found, returning NO_ACTION");
				eventEntryManagerService.raiseEvent(
					"SMART INVERTER AUTOMATION: No discharge start time found for automation: " + smartInverterAutomation.getAutomationName(),
					EventEntry.EventType.INFO,
					60
				);
				return BatteryState.NO_ACTION;
			}
			LocalDateTime now = LocalDateTime.now();
			int durationMinutes = smartInverterAutomation.getDischargeX15MinIntervals() * 15; // Convert intervals to minutes
			// The window is open at both ends, the same as the charging window.
			if (now.isAfter(dischargeStartTime) && now.isBefore(dischargeStartTime.plusMinutes(durationMinutes))) {
				return BatteryState.DISCHARGE;
			}

		} catch (Exception e) {
			log.error("SMART INVERTER AUTOMATION: {} - Error while handling battery state", smartInverterAutomation.getAutomationName(), e);
		}
		return BatteryState.NO_ACTION;
	}

	/**
	 * Both bounds are inclusive, and only the time of day is compared.
	 */
	private boolean isWithinTimeRange(LocalTime startTime, LocalTime endTime) {
		LocalTime now = LocalTime.now();
		return !now.isBefore(startTime) && !now.isAfter(endTime);
	}

	/**
	 * Returns the start of today's best run of consecutive quarter-hour prices between startTime
	 * and endTime, or null. Null means it is too early, there is too little price data, or no
	 * window meets the threshold.
	 */
	private LocalDateTime getConsecutive15MinIntervalsFromInfoData(int intervals, LocalTime startTime, LocalTime endTime, float threshold, boolean findMax) {
		if (LocalTime.now().isBefore(startTime)) {
			log.info("SMART INVERTER AUTOMATION: Current time {} is before start time {}, returning null", LocalTime.now(), startTime);
			return null;
		}

		// Convert LocalTime to 15-minute interval indices (1-96)
		int startIntervalIndex = startTime.getHour() * 4 + startTime.getMinute() / 15 + 1;

		// For end time, we want the interval that STARTS at this time
		// 16:15 should give us interval starting at 16:15 (to cover 16:15-16:30)
		int endIntervalIndex = endTime.getHour() * 4 + endTime.getMinute() / 15;
		// Index mapping: 06:30 gives start index 27, covering 06:30-06:45. An end exactly on the
		// hour, such as 16:00, gives 64, which is the interval ending at 16:00. An end of 16:15
		// gives 66, which includes 16:15-16:30. An end of 00:00 gives 1.
		if (endTime.getMinute() != 0 || endTime.getHour() <= 0) {
			// Only add 1 if the time isn't exactly on the hour, or if it is midnight
			// This means 16:15 → interval for 16:15-16:30 exists
			endIntervalIndex = endTime.getHour() * 4 + endTime.getMinute() / 15 + 1;
		}

		log.info("SMART INVERTER AUTOMATION: Time range {}:{} to {}:{} = intervals {} to {}", startTime.getHour(), startTime.getMinute(), endTime.getHour(), endTime.getMinute(), startIntervalIndex, endIntervalIndex);

		// Collect 15-minute interval prices from InfoData
		Map<String, Float> allPrices = new HashMap<>();
		// Missing, invalid or unparsable intervals are skipped, leaving gaps. Windows that span a
		// gap are rejected later.
		for (int i = startIntervalIndex; i <= endIntervalIndex; i++) {
			String key = "energy_spot_price_today_15min_local_" + i;
			InfoData priceData = infoDataManagerService.findByDataKey(key);
			if (priceData != null && priceData.isValid()) {
				try {
					float price = Float.parseFloat(priceData.getDataValue());
					allPrices.put(key, price);
					log.debug("SMART INVERTER AUTOMATION: Adding 15-min interval {} with price {}", i, price);
				} catch (NumberFormatException e) {
					log.warn("SMART INVERTER AUTOMATION: Could not parse price for interval {}", i);
				}
			} else {
				log.warn("SMART INVERTER AUTOMATION: No valid price data found for 15-min interval {}", i);
			}
		}

		log.info("SMART INVERTER AUTOMATION: Loaded {} 15-minute interval prices from {} to {}", allPrices.size(), startIntervalIndex, endIntervalIndex);

		// Check if we have enough data
		if (allPrices.size() < intervals) {
			log.warn("SMART INVERTER AUTOMATION: Not enough 15-min interval data available. Need {} intervals, have {}", intervals, allPrices.size());
			return null;
		}

		List<Integer> bestIntervals = findConsecutive15MinIntervals(allPrices, intervals, threshold, findMax);
		if (findMax) {
			log.info("SMART INVERTER AUTOMATION: Highest price 15-min intervals: {}", bestIntervals);
		} else {
			log.info("SMART INVERTER AUTOMATION: Cheapest 15-min intervals: {}", bestIntervals);
		}

		// Results are placed on the current date. Interval 27 becomes 06:30 today.
		if (!bestIntervals.isEmpty()) {
			// Convert 15-minute intervals to LocalDateTime on the current day
			// Interval format: key_<quarterHour> from start to end (96 intervals total, 4 per hour)

			// Find the first interval in the best intervals
			int firstInterval = bestIntervals.get(0);
			int lastInterval = bestIntervals.get(bestIntervals.size() - 1);

			// Convert from 1-96 range to hour and quarter hour
			// Interval 1-4 = hour 0 (15-min groups: 1-4)
			// Interval 5-8 = hour 1, etc.
			int startHour = (firstInterval - 1) / 4;
			int startMinute = ((firstInterval - 1) % 4) * 15;

			// The end time is the END of the last interval
			// Interval 4 ends at 1:00, Interval 5 ends at 1:15
			int endHour = lastInterval / 4;
			int endMinute = (lastInterval % 4) * 15;

			// Create LocalDateTime for the time window
			LocalDateTime result = LocalDateTime.now().withHour(startHour).withMinute(startMinute).withSecond(0).withNano(0);

			// Also calculate the calculated end time for logging purposes
			LocalDateTime calculatedEndTime = LocalDate.now().atStartOfDay().plusMinutes(lastInterval * 15L);

			log.info(
				"SMART INVERTER AUTOMATION: Best window: intervals {} to {} = {}:{} to {}:{} (LocalDateTime: {} to {})",
				firstInterval, lastInterval, startHour, startMinute, endHour, endMinute, result, calculatedEndTime
			);

			return result;
		}

		log.info("SMART INVERTER AUTOMATION: No intervals found meeting threshold {}", threshold);
		return null;
	}

	/**
	 * maxPrice is an upper bound on the window's average price, not on each interval.
	 */
	private LocalDateTime getCheapest15MinIntervalsFromInfoData(int intervals, LocalTime startTime, LocalTime endTime, float maxPrice) {
		return getConsecutive15MinIntervalsFromInfoData(intervals, startTime, endTime, maxPrice, false);
	}

	/**
	 * minPrice is a lower bound on the window's average price.
	 */
	private LocalDateTime getHighest15MinIntervalsFromInfoData(int intervals, LocalTime startTime, LocalTime endTime, float minPrice) {
		return getConsecutive15MinIntervalsFromInfoData(intervals, startTime, endTime, minPrice, true);
	}

	/**
	 * Find the cheapest (or most expensive) consecutive 15-minute intervals within a price threshold
	 *
	 * @param priceMap      Map of price keys to prices
	 * @param intervals     Number of consecutive 15-minute intervals to find
	 * @param threshold     Average price threshold (maximum when finding lowest, minimum when finding highest)
	 * @param findMax       Whether to find the highest instead of the lowest average price
	 * @return List of consecutive interval indices with the best average price, or an empty list
	 */
	private static List<Integer> findConsecutive15MinIntervals(Map<String, Float> priceMap, int intervals, double threshold, boolean findMax) {
		// Create a list to hold interval indices and their prices
		List<Map.Entry<Integer, Float>> intervalPrices = new ArrayList<>();

		// Pattern to extract the interval number from the key
		Pattern pattern = Pattern.compile(".*_(\\d+)$");

		// The window length is capped at the number of available prices. The caller has already
		// required at least that many.
		if (priceMap.size() < intervals) {
			intervals = priceMap.size();
		}

		// Each interval index is read back from the numeric key suffix. Keys without a trailing
		// number are dropped.
		for (Map.Entry<String, Float> entry : priceMap.entrySet()) {
			Matcher matcher = pattern.matcher(entry.getKey());
			if (matcher.matches()) {
				int intervalIndex = Integer.parseInt(matcher.group(1));
				intervalPrices.add(new AbstractMap.SimpleEntry<>(intervalIndex, entry.getValue()));
			}
		}

		// Sort by interval index to ensure consecutive order
		intervalPrices.sort(Comparator.comparingInt(Map.Entry::getKey));

		// The sentinels make the first consecutive window always win. If no window is consecutive,
		// the sentinel stays and fails any finite threshold below.
		double bestAverage = findMax ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		List<Integer> bestWindow = new ArrayList<>();

		// Check each possible window of consecutive intervals
		for (int i = 0; i <= intervalPrices.size() - intervals; i++) {
			// Check if these intervals are consecutive
			boolean isConsecutive = true;
			double sum = 0;
			int startInterval = intervalPrices.get(i).getKey();
			List<Integer> currentWindow = new ArrayList<>();

			for (int j = 0; j < intervals; j++) {
				Map.Entry<Integer, Float> entry = intervalPrices.get(i + j);
				int currentInterval = entry.getKey();

				// Check if the current interval is consecutive
				if (currentInterval != startInterval + j) {
					isConsecutive = false;
					break;
				}

				sum += entry.getValue();
				currentWindow.add(currentInterval);
			}

			if (isConsecutive) {
				// Calculate average price for this window
				double average = sum / intervals;

				// Check for debugging
				if (findMax) {
					log.debug("SMART INVERTER AUTOMATION: Window {} to {} - Average: {} (threshold: {}, current best: {})",
						  startInterval, startInterval + intervals - 1,
						  String.format("%.4f", average), threshold, String.format("%.4f", bestAverage));
				} else {
					log.debug("SMART INVERTER AUTOMATION: Window {} to {} - Average: {} (threshold: {}, current best: {})",
						  startInterval, startInterval + intervals - 1,
						  String.format("%.4f", average), threshold, String.format("%.4f", bestAverage));
				}

				// Check if this is a new best window based on find mode
				if (findMax) {
					// Find HIGHEST average
					if (average > bestAverage) {
						bestAverage = average;
						bestWindow = currentWindow;
						log.info("SMART INVERTER AUTOMATION: New best HIGH window found: intervals {}, average price: {}",
								bestWindow, String.format("%.4f", bestAverage));
					}
				} else {
					// Find LOWEST average
					if (average < bestAverage) {
						bestAverage = average;
						bestWindow = currentWindow;
						log.info("SMART INVERTER AUTOMATION: New best LOW window found: intervals {}, average price: {}",
								bestWindow, String.format("%.4f", bestAverage));
					}
				}
			}
		}

		// Final threshold check based on mode
		if ((findMax && bestAverage < threshold) || (!findMax && bestAverage > threshold)) {
			log.info("SMART INVERTER AUTOMATION: Best average {} does not meet threshold {} (findMax: {}), returning empty",
					String.format("%.4f", bestAverage), threshold, findMax);
			return new ArrayList<>();
		}

		log.info("SMART INVERTER AUTOMATION: Final result - Best window: {}, Average price: {}, Threshold: {}",
				bestWindow, String.format("%.4f", bestAverage), threshold);
		return bestWindow;
	}


}
