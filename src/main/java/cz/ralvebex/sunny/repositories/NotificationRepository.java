/*
 * Plain CRUD repository that stores email notification entities under Long ids.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.EmailNotification;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NotificationRepository extends CrudRepository<EmailNotification, Long> {

}
