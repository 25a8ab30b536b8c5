/*
 * Marks every response passing through the WebFlux filter chain with a no-cache Cache-Control
 * header.
 */
package ee.belbevia.dogis6.configuration;

import org.springframework.http.CacheControl;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Component
public class WebFilterNoCache implements WebFilter {

    /**
     * doFirst sets the header on subscription, before handlers run and commit the response, after
     * which headers could no longer change.
     */
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        //@formatter:off
        return chain.filter(exchange)
                .doFirst(() -> exchange.getResponse().getHeaders()
                        .setCacheControl(CacheControl.noCache().getHeaderValue()));
        //@formatter:on
    }
}
