/*
 * Reads secured resources, organizations and one user's authorities from tables in a schema named
 * by a configuration property. Each row is mapped to a model record. Every query is sorted, so
 * callers get a stable order, and an unknown user yields an empty list.
 */
package ee.belbevia.dogis6.service;

import ee.belbevia.dogis6.model.OrganizationName;
import ee.belbevia.dogis6.model.ResourceAuthority;
import ee.belbevia.dogis6.model.UserAuthority;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads the authorization data from the tables of the program's database schema.
 */
@Service
public class JdbcAuthDataService implements AuthDataService {

    private final JdbcTemplate jdbcTemplate;
    private final String schema;

    protected JdbcAuthDataService(JdbcTemplate jdbcTemplate,
                                  @Value("${spring.liquibase.parameters.dataschema}") String schema) {
        this.jdbcTemplate = jdbcTemplate;
        this.schema = schema;
    }

    @Override
    public List<ResourceAuthority> getManagedResources() {
        // The schema name is placed into the SQL text, so it has to be a plain identifier, such as
        // the configured data schema.
        return jdbcTemplate.query("SELECT resource_name, resource_type FROM " + schema
                        + ".secured_resource ORDER BY resource_name",
                (rs, row) -> new ResourceAuthority(rs.getString(1), rs.getString(2)));
    }

    @Override
    public List<OrganizationName> getOrganizations() {
        return jdbcTemplate.query("SELECT code, name FROM " + schema + ".organization ORDER BY name",
                (rs, row) -> new OrganizationName(rs.getString(1), rs.getString(2)));
    }

    @Override
    public List<UserAuthority> getUserAuthorities(String userId) {
        // The inner join supplies each resource's type; an authority whose resource has no
        // secured_resource row is left out.
        return jdbcTemplate.query("SELECT a.resource_name, r.resource_type, a.data_editable, a.geometry_editable FROM "
                        + schema + ".user_authority a JOIN " + schema + ".secured_resource r"
                        + " ON r.resource_name = a.resource_name WHERE a.user_id = ? ORDER BY a.resource_name",
                (rs, row) -> new UserAuthority(rs.getString(1), rs.getString(2),
                        rs.getObject(3, Boolean.class), rs.getObject(4, Boolean.class)),
                userId);
    }
}
