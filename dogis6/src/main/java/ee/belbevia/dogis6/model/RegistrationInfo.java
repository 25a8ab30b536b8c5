package ee.belbevia.dogis6.model;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * User session registration details; the user id comes from the request path.
 */
@Schema(name = "Registration", description = "User session registration info")
public record RegistrationInfo() {
}
