package cz.ralvebex.sunny.domain.validators;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class ValidHttpUrlPrefixValidator implements ConstraintValidator<ValidHttpUrlPrefix, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // The stored default is "", so an unset URL must pass.
        if (value == null || value.isEmpty()) {
            return true;
        }
        return value.startsWith("http://") || value.startsWith("https://");
    }
}
