/*
 * Holds one map from string keys to string lists, with accessors generated by Lombok.
 */
package cz.ralvebex.sunny.invertermaps;

import java.util.ArrayList;
import java.util.Map;

import lombok.Data;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class InverterMappingConfiguration {
  private Map<String, ArrayList<String>> inverterMap;
}
