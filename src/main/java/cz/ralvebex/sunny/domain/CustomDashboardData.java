/*
 * JPA entity for the custom_dashboard_data table, describing one dashboard tile by its order,
 * label, displayed info data key, icon and color, with Bean Validation rules checked when the form
 * is submitted.
 */
package cz.ralvebex.sunny.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * This class represents a custom data item shown on the dashboard.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "custom_dashboard_data")
public class CustomDashboardData {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(columnDefinition = "integer default 0")
    private int dataOrder;

    /**
     * Size accepts null, so only a present name shorter than 3 characters is rejected.
     */
    @Size(min = 3, message = "Please enter some data name at least 3 characters long.")
    private String dataName;

    @NotEmpty(message = "Please enter some InfoData key.")
    private String dataInfoDataKey;

    /**
     * Starts empty rather than null so a tile saved without a picked icon fails this check.
     */
    @Size(min = 3, message = "Please pick an icon.")
    private String dataIcon = "";

    private String dataColor = "#000000";
}
