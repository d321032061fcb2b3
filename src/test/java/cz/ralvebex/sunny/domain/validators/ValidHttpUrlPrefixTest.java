package cz.ralvebex.sunny.domain.validators;

import cz.ralvebex.sunny.domain.MainConfiguration;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ValidHttpUrlPrefixTest {

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    private boolean influxdbUrlValid(String url) {
        MainConfiguration configuration = new MainConfiguration();
        configuration.setInfluxdbUrl(url);
        return validator.validateProperty(configuration, "influxdbUrl").isEmpty();
    }

    @Test
    void emptyOrHttpPrefixPassesAndOtherPrefixFails() {
        assertThat(influxdbUrlValid("")).isTrue();
        assertThat(influxdbUrlValid(null)).isTrue();
        assertThat(influxdbUrlValid("http://127.0.0.1:8086")).isTrue();
        assertThat(influxdbUrlValid("https://127.0.0.1:8086")).isTrue();
        assertThat(influxdbUrlValid("127.0.0.1:8086")).isFalse();
        assertThat(influxdbUrlValid("ftp://127.0.0.1")).isFalse();
    }
}
