/*
 * Plain data holder for a news item, with Lombok generating accessors, equality and toString, and
 * three fields bound to snake_case JSON keys.
 */
package cz.ralvebex.sunny.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class NewsEntry {
    private Long id;

    @JsonProperty("news_name")
    private String newsName;

    @JsonProperty("news_text")
    private String newsText;

    private Integer importance;

    private String locale;

    @JsonProperty("creation_date")
    private LocalDateTime creationDate;
}
