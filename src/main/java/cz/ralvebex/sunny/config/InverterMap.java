/*
 * Holds one inverter register description: its address, a scale modifier, its unit, data type and
 * length. Two static helpers look entries up by key and fall back to defaults.
 */
package cz.ralvebex.sunny.config;

import java.util.Map;

import lombok.Data;

@Data
public class InverterMap {
    private int address;
    private float modifier;
    private String unit;
    private String dataType;
    private int length;

    public InverterMap(int address, float modifier, String unit, String dataType, int length) {
        this.address = address;
        this.modifier = modifier;
        this.unit = unit;
        this.dataType = dataType;
        this.length = length;
    }


    /**
     * An absent key gives -1, which is not a valid register address.
     */
    public static int getRegisterAddressOrDefault(Map<String, InverterMap> inverterMap, String key) {
        return inverterMap.containsKey(key) ? inverterMap.get(key).getAddress() : -1;
    }

    /**
     * An absent key gives 1.0f, so a raw reading of 230 scaled by this modifier stays 230.
     */
    public static float getModifierOrDefault(Map<String, InverterMap> inverterMap, String key) {
        return inverterMap.containsKey(key) ? inverterMap.get(key).getModifier() : 1.0f;
    }
}
