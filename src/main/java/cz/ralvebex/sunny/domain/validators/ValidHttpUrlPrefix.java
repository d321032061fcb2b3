package cz.ralvebex.sunny.domain.validators;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An empty or null value passes; anything else must start with http:// or https://.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidHttpUrlPrefixValidator.class)
public @interface ValidHttpUrlPrefix {
    /**
     * The braces make this a key in the validation message bundle, not literal text.
     */
    String message() default "{configuration.form.influxdburl_error_prefix}";

    /**
     * groups and payload are required members of every Bean Validation constraint.
     */
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
