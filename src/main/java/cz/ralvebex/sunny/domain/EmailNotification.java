/*
 * JPA entity for a configurable email notification stored in email_notifications. It holds a name,
 * subject, body, a delay, on/off flags, a last-sent timestamp and the set of device settings
 * linked to it through the devicesetting_notification join table. Bean Validation annotations
 * limit text lengths and the delay, and their messages come from keys in braces. Instances are
 * compared by database id only.
 */
package cz.ralvebex.sunny.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Set;

@Entity
@Table(name = "email_notifications")
public class EmailNotification {
    /**
     * Assigned by the database on insert (IDENTITY), so it stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(columnDefinition = "varchar(255) default ''")
    @Size(min = 3, message = "{emailnotification.error.size}")
    private String notificationName;

    /**
     * Validation limits the body to 3 to 5000 characters, while the text column type itself would
     * accept longer values.
     */
    @Column(columnDefinition = "text default ''")
    @Size(min = 3, max = 5000, message = "{emailnotification.error.size}")
    private String emailBody;

    @Column(columnDefinition = "varchar(255) default ''")
    @Size(min = 3, message = "{emailnotification.error.size}")
    private String emailSubject;

    /**
     * Validation requires at least 1, but a new Java object starts at 0 and fails that check until
     * it is set, since the default of 1 exists only in the schema.
     */
    @Column(columnDefinition = "integer default 1")
    @Positive(message = "{emailnotification.error.positive}")
    private int notificationDelay;

    @Column(columnDefinition = "boolean default false")
    private boolean notificationActive;

    @Column(columnDefinition = "boolean default true")
    private boolean enabled;

    @Column(columnDefinition = "boolean default false")
    private boolean sendWhenEnds;

    /**
     * Loaded together with the notification every time it is fetched. This side declares the join
     * table without mappedBy, so changes made to this set are what get written to
     * devicesetting_notification.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
            name = "devicesetting_notification",
            joinColumns = @JoinColumn(name = "notification_id"),
            inverseJoinColumns = @JoinColumn(name = "devicesetting_id")
    )
    private Set<DeviceSetting> notificationConditions;

    @Column(columnDefinition = "timestamp default current_timestamp")
    private LocalDateTime lastSent;


    /**
     * Equality rests on the database id alone. An unsaved instance has a null id and equals only
     * itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EmailNotification that = (EmailNotification) o;

        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Objects.hash gives the same value for every instance whose id is null, and the hash
        // changes once the id is set, so an instance belongs in a hash-based set only after it has
        // been saved.
        return Objects.hash(id);
    }

    public Long getId() {
        return this.id;
    }

    public String getNotificationName() {
        return this.notificationName;
    }

    public String getEmailBody() {
        return this.emailBody;
    }

    public String getEmailSubject() {
        return this.emailSubject;
    }

    public int getNotificationDelay() {
        return this.notificationDelay;
    }

    public boolean isNotificationActive() {
        return this.notificationActive;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isSendWhenEnds() {
        return this.sendWhenEnds;
    }

    public Set<DeviceSetting> getNotificationConditions() {
        return this.notificationConditions;
    }

    public LocalDateTime getLastSent() {
        return this.lastSent;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setNotificationName(final String notificationName) {
        this.notificationName = notificationName;
    }

    public void setEmailBody(final String emailBody) {
        this.emailBody = emailBody;
    }

    public void setEmailSubject(final String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public void setNotificationDelay(final int notificationDelay) {
        this.notificationDelay = notificationDelay;
    }

    public void setNotificationActive(final boolean notificationActive) {
        this.notificationActive = notificationActive;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setSendWhenEnds(final boolean sendWhenEnds) {
        this.sendWhenEnds = sendWhenEnds;
    }

    public void setNotificationConditions(final Set<DeviceSetting> notificationConditions) {
        this.notificationConditions = notificationConditions;
    }

    public void setLastSent(final LocalDateTime lastSent) {
        this.lastSent = lastSent;
    }
}
