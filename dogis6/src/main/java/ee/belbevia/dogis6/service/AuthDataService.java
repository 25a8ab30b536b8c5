/*
 * Contract the controller relies on to list resources, organizations and a user's authorities, and
 * to record a user session.
 */
package ee.belbevia.dogis6.service;

import ee.belbevia.dogis6.model.OrganizationName;
import ee.belbevia.dogis6.model.RegistrationInfo;
import ee.belbevia.dogis6.model.ResourceAuthority;
import ee.belbevia.dogis6.model.UserAuthority;

import java.util.List;

public interface AuthDataService {

    List<ResourceAuthority> getManagedResources();

    List<OrganizationName> getOrganizations();

    List<UserAuthority> getUserAuthorities(String userId);

    /**
     * Empty default, so implementations need not handle sessions. The register endpoint then still
     * answers 202.
     */
    default void registerUserSession(String userId, RegistrationInfo registration) {
        /* no-op by default */
    }
}
